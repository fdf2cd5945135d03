package com.briteria.dapp.data

import kotlinx.serialization.Serializable

/** One line of the guest ledger. */
@Serializable
data class GuestLedgerLine(
    val ts: Long,
    val delta: Long,
    val note: String,
    val balanceAfter: Long,
)
