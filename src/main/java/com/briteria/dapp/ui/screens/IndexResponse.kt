/*
 * Serializable release index reply; absent fields fall back to false and an empty list.
 */
package com.briteria.dapp.ui.screens

import kotlinx.serialization.Serializable

@Serializable
data class IndexResponse(
    val ok: Boolean = false,
    val releases: List<ReleaseRow> = emptyList()
)
