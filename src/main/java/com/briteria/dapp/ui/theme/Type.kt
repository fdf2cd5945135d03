package com.briteria.dapp.ui.theme

import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.LineHeightStyle
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp

// Trims the extra line-height space above the first and below the last line.
private val tightLines = LineHeightStyle(
    alignment = LineHeightStyle.Alignment.Center,
    trim = LineHeightStyle.Trim.Both,
)

/** Font families and text styles used across the app. */
object Type {
    val Soul: FontFamily = archivo              // titles / names
    val SoulWide: FontFamily = archivoExpanded  // marquee
    val Skeleton: FontFamily = interTight       // body / labels / chips / stats
    val Editorial: FontFamily = spaceGrotesk    // pull quotes

    // ── Titles & body ───────────────────────────────────────────────────────────
    val Marquee = TextStyle(
        fontFamily = SoulWide, fontWeight = FontWeight.Black,
        fontSize = 44.sp, lineHeight = 42.sp, letterSpacing = (-0.015).em,
        platformStyle = PlatformTextStyle(includeFontPadding = false), lineHeightStyle = tightLines,
    )
    // Line height is about 1.03 times the size. Dropping font padding and trimming with tightLines
    // lets that tight line height set the block's height.
    val ScreenTitle = TextStyle(
        fontFamily = Soul, fontWeight = FontWeight.ExtraBold,
        fontSize = 32.sp, lineHeight = 33.sp, letterSpacing = (-0.020).em,
        platformStyle = PlatformTextStyle(includeFontPadding = false), lineHeightStyle = tightLines,
    )
    // No tightLines here, so the line-height space above the first line and below the last is
    // kept.
    val CardTitle = TextStyle(
        fontFamily = Soul, fontWeight = FontWeight.Bold,
        fontSize = 20.sp, lineHeight = 22.sp, letterSpacing = (-0.015).em,
        platformStyle = PlatformTextStyle(includeFontPadding = false),
    )
    val Name = TextStyle(
        fontFamily = Soul, fontWeight = FontWeight.ExtraBold,
        fontSize = 26.sp, lineHeight = 27.sp, letterSpacing = (-0.020).em,
        platformStyle = PlatformTextStyle(includeFontPadding = false),
    )
    // 0.09em at 12sp adds about 1.08sp between letters. With no lineHeight, the font's own line
    // spacing applies.
    val SectionLabel = TextStyle(
        fontFamily = Skeleton, fontWeight = FontWeight.SemiBold,
        fontSize = 12.sp, letterSpacing = 0.09.em,
    )
    // 21sp over 15sp gives a 1.4 line-height ratio.
    val Body = TextStyle(
        fontFamily = Skeleton, fontWeight = FontWeight.Normal,
        fontSize = 15.sp, lineHeight = 21.sp,
    )
    // Copies Body, so size and line height follow any change to Body.
    val BodyMedium = Body.copy(fontWeight = FontWeight.Medium)
    val Sub = TextStyle(
        fontFamily = Skeleton, fontWeight = FontWeight.Normal,
        fontSize = 13.sp, lineHeight = 18.sp,
    )

    // ── Labels ──────────────────────────────────────────────────────────────────
    val Label = TextStyle(
        fontFamily = Skeleton, fontWeight = FontWeight.SemiBold,
        fontSize = 15.sp, letterSpacing = 0.0.em,
    )
    val ChipText = TextStyle(
        fontFamily = Skeleton, fontWeight = FontWeight.SemiBold,
        fontSize = 11.5.sp, letterSpacing = 0.03.em,
    )

    // ── Stats, tabs & quotes ────────────────────────────────────────────────────
    val Stat = TextStyle(
        fontFamily = Skeleton, fontWeight = FontWeight.ExtraBold,
        fontSize = 26.sp, letterSpacing = (-0.01).em,
        fontFeatureSettings = "tnum",
        platformStyle = PlatformTextStyle(includeFontPadding = false),
    )
    // Like Stat, "tnum" selects tabular figures: every digit has the same width, so a changing
    // number keeps its width.
    val StatSmall = TextStyle(
        fontFamily = Skeleton, fontWeight = FontWeight.Bold,
        fontSize = 15.sp, fontFeatureSettings = "tnum",
    )
    val TabLabel = TextStyle(
        fontFamily = Skeleton, fontWeight = FontWeight.Bold,
        fontSize = 10.sp, letterSpacing = 0.01.em,
    )
    // 28sp over 21sp gives about a 1.33 line-height ratio.
    val Pull = TextStyle( // pull quotes
        fontFamily = Editorial, fontWeight = FontWeight.Medium,
        fontSize = 21.sp, lineHeight = 28.sp, letterSpacing = (-0.01).em,
        platformStyle = PlatformTextStyle(includeFontPadding = false),
    )
}
