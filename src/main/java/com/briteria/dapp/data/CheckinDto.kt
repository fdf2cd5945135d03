/*
 * Serializable record of ok/already flags, streak, earned amount and week bonus; absent keys keep
 * defaults, and week_bonus is matched literally.
 */
package com.briteria.dapp.data

import kotlinx.serialization.Serializable

@Serializable
data class CheckinDto(
    val ok: Boolean = false,
    val already: Boolean = false,
    val streak: Int = 0,
    val earned: Long = 0L,
    val week_bonus: Boolean = false,
)
