/*
 * Serializable record that needs slug, serial and via, while a missing favorite decodes as false.
 */
package com.briteria.dapp.data

import kotlinx.serialization.Serializable

@Serializable
data class GuestCopy(
    val slug: String,
    val serial: Long,
    val via: String,
    val favorite: Boolean = false,
)
