/*
 * Serializable tier-and-count pair; the defaults let decoding succeed when either field is
 * missing.
 */
package com.briteria.dapp.data

import kotlinx.serialization.Serializable

@Serializable
data class TierCountDto(val tier: String = "", val n: Int = 0)
