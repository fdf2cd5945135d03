package com.briteria.dapp.data

import kotlinx.serialization.Serializable

/** User payload returned by the backend API (snake_case to match server JSON). */
@Serializable
data class ApiUser(
    val id: String = "",
    val email: String = "",
    val handle: String? = null,
    val name: String? = null,
    val avatar_color: String? = null,
    val verified: Boolean = false,
    val role: String = "user",
    val plan: String = "free",
    val points_balance: Long = 0,
    val streak_days: Int = 0,
    val best_streak: Int = 0,
    val last_checkin_on: String? = null,
    val referral_code: String? = null,
    val onboarded: Boolean = false,
    val created_at: String? = null
)
