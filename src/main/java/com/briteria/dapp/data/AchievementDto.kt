package com.briteria.dapp.data

import kotlinx.serialization.Serializable

/** One achievement in the records payload; earned when [earned_at] is set. */
@Serializable
data class AchievementDto(
    val title: String = "",
    val blurb: String? = null,
    val earned_at: String? = null,
)
