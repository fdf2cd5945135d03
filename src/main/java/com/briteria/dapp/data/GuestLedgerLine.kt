package com.briteria.dapp.data

import kotlinx.serialization.Serializable

/** Vendég számlakönyv egy sora. */
@Serializable
data class GuestLedgerLine(
    val ts: Long,
    val delta: Long,
    val note: String,
    val balanceAfter: Long,
)
