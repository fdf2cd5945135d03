/*
 * Holds economy settings decoded with kotlinx.serialization, where any key missing from the input
 * falls back to its default value.
 */
package com.briteria.dapp.data

import kotlinx.serialization.Serializable

/**
 * The default drop_odds sum to 100 (68 + 24 + 7.6 + 0.4).
 */
@Serializable
data class EconomyConfigDto(
  val drop_odds: Map<String, Double> = mapOf("b" to 68.0, "a" to 24.0, "s" to 7.6, "black_orchid" to 0.4),
  val drop_interval_days: Int = 7,
  val extra_drop_points: Long = 250,
  val exchange_enabled: Boolean = true,
  val drops_enabled: Boolean = true,
  val daps_enabled: Boolean = true,
  val min_app_version: String = "0.0.0",
)
