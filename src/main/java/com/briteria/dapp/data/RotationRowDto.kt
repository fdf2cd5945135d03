package com.briteria.dapp.data

import kotlinx.serialization.Serializable

/**
 * One Dapper in the rotation: the card attributes plus this user's ownership
 * state and acquisition `serial`.
 *
 * Every field has a default, so the deserializer tolerates missing fields.
 */
@Serializable
data class RotationRowDto(
    val user_dapper_id: String = "",
    val serial: Long = 1,
    val acquired_via: String? = null,
    val acquired_at: String? = null,
    val equipped: Int = 0,
    val favorite: Int = 0,
    val listed: Int = 0,
    val id: String = "",
    val slug: String = "",
    val name: String = "",
    val alias: String? = null,
    val tier: String = "standard",
    val city: String? = null,
    val occupation: String? = null,
    val specialty: String? = null,
    val response_secs: Double? = null,
    val energy: String? = null,
    val blurb: String? = null,
    val image: String? = null,
    val status: String = "active",
    val points_price: Long? = null,
    val edition_size: Long? = null,
    val minted: Long = 0,
)
