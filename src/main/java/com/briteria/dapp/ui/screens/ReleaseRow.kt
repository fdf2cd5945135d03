/*
 * Serializable release entry keyed by its snake_case property names; absent keys default to empty,
 * zero or null.
 */
package com.briteria.dapp.ui.screens

import kotlinx.serialization.Serializable

@Serializable
data class ReleaseRow(
    val version_name: String = "",
    val version_code: Int = 0,
    val size_bytes: Long = 0L,
    val notes: String? = null,
    val published_at: String? = null
)
