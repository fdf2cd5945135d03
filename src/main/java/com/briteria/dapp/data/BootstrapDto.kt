package com.briteria.dapp.data

import kotlinx.serialization.Serializable

/** The signed-in start payload: the user, their rotation, unread count and the drop flags. */
@Serializable
data class BootstrapDto(
    val ok: Boolean = false,
    val user: ApiUser? = null,
    val rotation: List<RotationRowDto> = emptyList(),
    val unread: Int = 0,
    val drop_ready: Boolean = false,
    val drop_ready_at: String? = null,
)
