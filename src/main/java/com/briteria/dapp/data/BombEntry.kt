/*
 * Serializable record of a Long ts, three required strings and a nullable room.
 */
package com.briteria.dapp.data

import kotlinx.serialization.Serializable

@Serializable
data class BombEntry(val ts: Long, val slug: String, val name: String,
                     val source: String, val room: String?)
