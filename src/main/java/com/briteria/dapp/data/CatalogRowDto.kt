/*
 * Holds one catalog row decoded by kotlinx.serialization, with every property defaulted so absent
 * keys still decode.
 */
package com.briteria.dapp.data

import kotlinx.serialization.Serializable

/**
 * With no SerialName annotations, JSON keys must match property names exactly, including
 * snake_case ones; nullable fields default to null, and counters default to zero.
 */
@Serializable
data class CatalogRowDto(
    val id: String = "",
    val slug: String = "",
    val name: String = "",
    val alias: String? = null,
    val tier: String = "standard",
    val city: String? = null,
    val occupation: String? = null,
    val specialty: String? = null,
    val response_secs: Double? = null,
    val energy: String? = null,
    val blurb: String? = null,
    val image: String? = null,
    val status: String = "active",
    val points_price: Long? = null,
    val edition_size: Long? = null,
    val minted: Long = 0,
    val sort: Int = 0,
    val owned_copies: Int = 0,
)
