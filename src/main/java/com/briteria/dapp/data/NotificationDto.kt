package com.briteria.dapp.data

import kotlinx.serialization.Serializable

/** One notification row. */
@Serializable
data class NotificationDto(
    val id: String = "",
    val kind: String = "",
    val title: String = "",
    val body: String? = null,
    val href: String? = null,
    val read_at: String? = null,
    val created_at: String = "",
)
