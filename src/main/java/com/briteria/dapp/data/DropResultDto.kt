/*
 * Holds the outcome of one drop as a record that kotlinx.serialization can encode and decode.
 */
package com.briteria.dapp.data

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so JSON that lacks a key still decodes and uses that default.
 */
@Serializable
data class DropResultDto(
    val drop_id: String = "",
    val tier: String = "b",
    val orchid_near_miss: Boolean = false,
    val dapper: CatalogRowDto = CatalogRowDto(),
    val serial: Long = 1,
)
