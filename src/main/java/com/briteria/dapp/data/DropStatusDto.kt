/*
 * Holds a serializable drop status with readiness, open counts, pity progress, odds and extra drop
 * points.
 */
package com.briteria.dapp.data

import kotlinx.serialization.Serializable

/**
 * Absent keys decode to the defaults below, and snake_case property names serve directly as
 * serialized keys.
 */
@Serializable
data class DropStatusDto(
    val enabled: Boolean = true,
    val ready: Boolean = false,
    val ready_at: String? = null,
    val opened_total: Int = 0,
    val pity_every: Int = 10,
    val pity_progress: Int = 0,
    val odds: Map<String, Double> = emptyMap(),
    val extra_drop_points: Long = 250
)
