/*
 * Immutable value pairing a label and colour with a numeric share.
 */
package com.briteria.dapp.ui.components

import androidx.compose.ui.graphics.Color

data class OddsSegment(val label: String, val pct: Double, val color: Color)
