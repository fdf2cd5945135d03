package com.briteria.dapp.ui.theme

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

/** App colors: stage background, card surfaces, magenta accent, tier colors. */
object Palette {
    // ── Surfaces ────────────────────────────────────────────────────────────────
    val stage = Color(0xFF0A1420)        // page background
    val stageDeep = Color(0xFF060D16)
    val card = Color(0xFF111F32)         // card fill
    val cardHigh = Color(0xFF16283E)     // raised surfaces
    val cardTop = Color(0xFF1D3350)
    val text = Color(0xFFEDF2F9)
    val muted = Color(0xFF8FA0B5)
    val dim = Color(0xFF7E90A8)
    val faint = Color(0xFF43536B)

    /**
     * Alpha 0x12 is 18/255, about 7%; 0x1F is 31/255, about 12%; 0x14 is 20/255, about 8%. All
     * three tint the text color over whatever lies beneath.
     */
    val hairline = Color(0x12EDF2F9)         // ~7% text color — dividers / borders
    val hairlineStrong = Color(0x1FEDF2F9)   // ~12% — emphasized borders
    val tint = Color(0x14EDF2F9)             // ~8% text color fill for soft chips

    // ── magenta — the single accent ─────────────────────────────────────────────
    val magenta = Color(0xFFFF3DD8)
    val magentaBright = Color(0xFFFF6BE6)
    val magentaDeep = Color(0xFFD9269F)

    /** Soft magenta radial glow fading to transparent. */
    val magentaGlow: Brush = Brush.radialGradient(
        colors = listOf(Color(0x24FF3DD8), Color(0x00FF3DD8)),
    )

    /** magenta button face. */
    val buttonFace: Brush = Brush.radialGradient(
        colors = listOf(magentaBright, magenta, magentaDeep),
        center = Offset(0.32f, 0.26f),
        radius = 1.4f,
    )

    /**
     * Content on magenta reuses the page background color, so changing stage also changes button
     * text.
     */
    val onMagenta = stage

    // ── Semantics: tiers & state ────────────────────────────────────────────────
    val gold = Color(0xFFF4C66A)      // S — gold
    val mint = Color(0xFF66E3B4)      // A — green
    val negative = Color(0xFFF08585)  // error / negative
    val slate = Color(0xFF55708E)     // B — blue
    val orchid = Color(0xFFC77DFF)    // Black orchid

    /**
     * Keys match exactly and in lowercase; any other value, including "S" or an empty string,
     * falls back to dim. Keep the keys in step with tierLabel.
     */
    fun tierColor(tier: String): Color = when (tier) {
        "s" -> gold
        "a" -> mint
        "b" -> slate
        "black_orchid" -> orchid
        else -> dim
    }

    /**
     * Unknown tiers read "Standard issue".
     */
    fun tierLabel(tier: String): String = when (tier) {
        "s" -> "S-Tier"
        "a" -> "A-Tier"
        "b" -> "B-Tier"
        "black_orchid" -> "Black orchid"
        else -> "Standard issue"
    }
}
