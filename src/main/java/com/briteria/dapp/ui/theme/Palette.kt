package com.briteria.dapp.ui.theme

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

/** App colors: stage background, card surfaces, magenta accent, tier colors. */
object Palette {
    // ── Surfaces ────────────────────────────────────────────────────────────────
    val Stage = Color(0xFF0A1420)        // page background
    val StageDeep = Color(0xFF060D16)
    val Card = Color(0xFF111F32)         // card fill
    val CardHigh = Color(0xFF16283E)     // raised surfaces
    val CardTop = Color(0xFF1D3350)
    val Text = Color(0xFFEDF2F9)
    val Muted = Color(0xFF8FA0B5)
    val Dim = Color(0xFF7E90A8)
    val Faint = Color(0xFF43536B)

    /**
     * Alpha 0x12 is 18/255, about 7%; 0x1F is 31/255, about 12%; 0x14 is 20/255, about 8%. All
     * three tint the Text color over whatever lies beneath.
     */
    val Hairline = Color(0x12EDF2F9)         // ~7% text color — dividers / borders
    val HairlineStrong = Color(0x1FEDF2F9)   // ~12% — emphasized borders
    val Tint = Color(0x14EDF2F9)             // ~8% text color fill for soft chips

    // ── Magenta — the single accent ─────────────────────────────────────────────
    val Magenta = Color(0xFFFF3DD8)
    val MagentaBright = Color(0xFFFF6BE6)
    val MagentaDeep = Color(0xFFD9269F)

    /** Soft magenta radial glow fading to transparent. */
    val MagentaGlow: Brush = Brush.radialGradient(
        colors = listOf(Color(0x24FF3DD8), Color(0x00FF3DD8)),
    )

    /** Magenta button face. */
    val ButtonFace: Brush = Brush.radialGradient(
        colors = listOf(MagentaBright, Magenta, MagentaDeep),
        center = Offset(0.32f, 0.26f),
        radius = 1.4f,
    )

    /**
     * Content on magenta reuses the page background color, so changing Stage also changes button
     * text.
     */
    val OnMagenta = Stage

    // ── Semantics: tiers & state ────────────────────────────────────────────────
    val Gold = Color(0xFFF4C66A)      // S — gold
    val Mint = Color(0xFF66E3B4)      // A — green
    val Negative = Color(0xFFF08585)  // error / negative
    val Slate = Color(0xFF55708E)     // B — blue
    val Orchid = Color(0xFFC77DFF)    // Black Orchid

    /**
     * Keys match exactly and in lowercase; any other value, including "S" or an empty string,
     * falls back to Dim. Keep the keys in step with tierLabel.
     */
    fun tierColor(tier: String): Color = when (tier) {
        "s" -> Gold
        "a" -> Mint
        "b" -> Slate
        "black_orchid" -> Orchid
        else -> Dim
    }

    /**
     * Unknown tiers read "Standard issue".
     */
    fun tierLabel(tier: String): String = when (tier) {
        "s" -> "S-Tier"
        "a" -> "A-Tier"
        "b" -> "B-Tier"
        "black_orchid" -> "Black Orchid"
        else -> "Standard issue"
    }
}
