/*
 * Serializable record of serve counts, streaks and per-tier, per-dapper and achievement lists;
 * every field has a default, so missing keys decode as false, zero or empty.
 */
package com.briteria.dapp.data

import kotlinx.serialization.Serializable

@Serializable data class RecordsDto(
    val ok: Boolean = false,
    val daps_served: Int = 0,
    val auto_daps: Int = 0,
    val streak: Int = 0,
    val best_streak: Int = 0,
    val drops_by_tier: List<TierCountDto> = emptyList(),
    val by_dapper: List<ByDapperDto> = emptyList(),
    val achievements: List<AchievementDto> = emptyList()
)
