/*
 * Serializable profile record whose defaults fill fields absent from decoded input, so a missing
 * sensitivity becomes 5 and room_mode becomes social.
 */
package com.briteria.dapp.data

import kotlinx.serialization.Serializable

@Serializable
data class AutodapProfileDto(
    val user_id: String = "",
    val enabled: Int = 0,
    val sensitivity: Int = 5,
    val room_mode: String = "social",
    val quiet_hours: String? = null,
    val updated_at: String? = null
)
