/*
 * Serializable grail record in which every field has a default, so input missing any key still
 * decodes.
 */
package com.briteria.dapp.data

import kotlinx.serialization.Serializable

@Serializable
data class GrailDto(
    val name: String = "",
    val alias: String? = null,
    val tier: String = "black_orchid",
    val edition_size: Long? = null,
    val minted: Long = 0,
    val status: String = "vaulted",
)
