/*
 * Serializable name, tier and count record; absent keys fall back to empty strings or zero.
 */
package com.briteria.dapp.data

import kotlinx.serialization.Serializable

@Serializable
data class ByDapperDto(
    val name: String = "",
    val tier: String = "",
    val n: Int = 0,
)
