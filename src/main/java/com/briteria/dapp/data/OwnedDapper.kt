package com.briteria.dapp.data

/**
 * A Dapper the player currently holds. [serial] is its serial number; [equipped], [favorite]
 * and [listed] are independent flags.
 */
data class OwnedDapper(
    val userDapperId: String,
    val dapper: Dapper,
    val serial: Long,
    val equipped: Boolean,
    val favorite: Boolean,
    val listed: Boolean,
    /** How the Dapper was acquired, if known. */
    val acquiredVia: String? = null,
)
