package com.briteria.dapp.data

import kotlinx.serialization.Serializable

/** A row of the drop feed. */
@Serializable
data class DropFeedRowDto(
    val tier: String = "s",
    val opened_at: String = "",
    val dapper_name: String = "",
    val slug: String = "",
    val image: String? = null,
    val handle: String? = null,
)
