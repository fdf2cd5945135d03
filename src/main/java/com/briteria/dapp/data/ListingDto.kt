package com.briteria.dapp.data

import kotlinx.serialization.Serializable

/**
 * A marketplace listing.
 *
 * Every field has a default, so a payload that omits a key still decodes:
 * strings fall back to "", optional values to null, tier to "b" and serial to 1.
 */
@Serializable

data class ListingDto(
    val id: String = "",
    val points_price: Long = 0L,
    val created_at: String = "",
    val seller_id: String = "",
    val dapper_id: String = "",
    val name: String = "",
    val alias: String? = null,
    val tier: String = "b",
    val slug: String = "",
    val image: String? = null,
    val specialty: String? = null,
    val response_secs: Double? = null,
    val serial: Long = 1L,
    val seller_handle: String? = null,
    val mine: Boolean = false,
    val trend_pct: Double? = null,
)
