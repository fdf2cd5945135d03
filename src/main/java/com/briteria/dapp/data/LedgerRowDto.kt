/*
 * Serializable ledger row; every field has a default, so a decode succeeds even when that field is
 * missing.
 */
package com.briteria.dapp.data

import kotlinx.serialization.Serializable

@Serializable
data class LedgerRowDto(
    val delta: Long = 0,
    val kind: String = "",
    val ref_id: String? = null,
    val note: String? = null,
    val balance_after: Long? = null,
    val created_at: String = "",
)
