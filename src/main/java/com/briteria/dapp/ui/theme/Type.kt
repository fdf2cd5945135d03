/*
 * Loads four font families from font resources and defines the app's named text styles, grouped as
 * titles and body, labels, and stats, tabs and quotes. Theme.kt maps seven of these styles onto
 * Material typography roles, and the rest are used by name. The larger styles turn off font
 * padding, and only marquee and screenTitle also apply tightLines, so their first and last lines
 * sit flush with their bounds.
 */
package com.briteria.dapp.ui.theme

import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.LineHeightStyle
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import com.briteria.dapp.R

/**
 * Both archivo families load the same variable font file; the expanded family registers it at
 * Black weight.
 */
private val archivo = FontFamily(Font(R.font.archivo_variable))
private val archivoExpanded = FontFamily(Font(R.font.archivo_variable, FontWeight.Black))
private val interTight = FontFamily(Font(R.font.inter_tight_variable))
private val spaceGrotesk = FontFamily(Font(R.font.space_grotesk_variable))

// Trims the extra line-height space above the first and below the last line.
private val tightLines = LineHeightStyle(
    alignment = LineHeightStyle.Alignment.Center,
    trim = LineHeightStyle.Trim.Both,
)

/** Font families and text styles used across the app. */
object Type {
    // These role aliases are what the styles below refer to, so swapping a family here changes
    // every style that uses it.
    val soul: FontFamily = archivo              // titles / names
    val soulWide: FontFamily = archivoExpanded  // marquee
    val skeleton: FontFamily = interTight       // body / labels / chips / stats
    val editorial: FontFamily = spaceGrotesk    // pull quotes

    // ── Titles & body ───────────────────────────────────────────────────────────
    val marquee = TextStyle(
        fontFamily = soulWide, fontWeight = FontWeight.Black,
        fontSize = 44.sp, lineHeight = 42.sp, letterSpacing = (-0.015).em,
        platformStyle = PlatformTextStyle(includeFontPadding = false), lineHeightStyle = tightLines,
    )
    // The 33 sp line height sits just above the 32 sp size, and tightLines trims the leftover
    // space at the top and bottom.
    val screenTitle = TextStyle(
        fontFamily = soul, fontWeight = FontWeight.ExtraBold,
        fontSize = 32.sp, lineHeight = 33.sp, letterSpacing = (-0.020).em,
        platformStyle = PlatformTextStyle(includeFontPadding = false), lineHeightStyle = tightLines,
    )
    // Without tightLines, the spare 2 sp of line height stays split above and below the text.
    val cardTitle = TextStyle(
        fontFamily = soul, fontWeight = FontWeight.Bold,
        fontSize = 20.sp, lineHeight = 22.sp, letterSpacing = (-0.015).em,
        platformStyle = PlatformTextStyle(includeFontPadding = false),
    )
    // Not mapped to a Material role in Theme.kt, so it only applies where referenced directly.
    val name = TextStyle(
        fontFamily = soul, fontWeight = FontWeight.ExtraBold,
        fontSize = 26.sp, lineHeight = 27.sp, letterSpacing = (-0.020).em,
        platformStyle = PlatformTextStyle(includeFontPadding = false),
    )
    // No line height is set, so the font's own metrics decide spacing; 0.09 em at 12 sp adds about
    // 1.08 sp between letters.
    val sectionLabel = TextStyle(
        fontFamily = skeleton, fontWeight = FontWeight.SemiBold,
        fontSize = 12.sp, letterSpacing = 0.09.em,
    )
    // The 21 sp line height is 1.4 times the 15 sp size.
    val body = TextStyle(
        fontFamily = skeleton, fontWeight = FontWeight.Normal,
        fontSize = 15.sp, lineHeight = 21.sp,
    )
    // Copies body, so size and line height follow any change to body.
    val bodyMedium = body.copy(fontWeight = FontWeight.Medium)
    // 18 sp over 13 sp is about 1.38, close to body's ratio.
    val sub = TextStyle(
        fontFamily = skeleton, fontWeight = FontWeight.Normal,
        fontSize = 13.sp, lineHeight = 18.sp,
    )

    // ── Labels ──────────────────────────────────────────────────────────────────
    val label = TextStyle(
        fontFamily = skeleton, fontWeight = FontWeight.SemiBold,
        fontSize = 15.sp, letterSpacing = 0.0.em,
    )
    // At 11.5 sp, 0.03 em of tracking is about 0.35 sp between letters.
    val chipText = TextStyle(
        fontFamily = skeleton, fontWeight = FontWeight.SemiBold,
        fontSize = 11.5.sp, letterSpacing = 0.03.em,
    )

    // ── Stats, tabs & quotes ────────────────────────────────────────────────────
    val stat = TextStyle(
        fontFamily = skeleton, fontWeight = FontWeight.ExtraBold,
        fontSize = 26.sp, letterSpacing = (-0.01).em,
        fontFeatureSettings = "tnum",
        platformStyle = PlatformTextStyle(includeFontPadding = false),
    )
    // Like stat, "tnum" selects tabular figures: every digit has the same width, so a changing
    // number keeps its width.
    val statSmall = TextStyle(
        fontFamily = skeleton, fontWeight = FontWeight.Bold,
        fontSize = 15.sp, fontFeatureSettings = "tnum",
    )
    // At 10 sp this is the smallest style in the file.
    val tabLabel = TextStyle(
        fontFamily = skeleton, fontWeight = FontWeight.Bold,
        fontSize = 10.sp, letterSpacing = 0.01.em,
    )
    // The only style that uses the editorial family; 28 sp over 21 sp gives a line height of about
    // 1.33 times the size.
    val pull = TextStyle( // pull quotes
        fontFamily = editorial, fontWeight = FontWeight.Medium,
        fontSize = 21.sp, lineHeight = 28.sp, letterSpacing = (-0.01).em,
        platformStyle = PlatformTextStyle(includeFontPadding = false),
    )
}
