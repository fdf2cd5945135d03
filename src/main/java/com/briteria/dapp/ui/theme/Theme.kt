/*
 * Builds a dark Material 3 theme from the Palette colors, a ladder of rounded corner shapes and
 * the Type text styles. DappTheme hands all three to MaterialTheme, so composables nested inside
 * it read them through MaterialTheme.
 */
package com.briteria.dapp.ui.theme

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

/**
 * Error content reuses onMagenta, which is the stage color, so text on error fills matches the
 * page background.
 */
private val scheme: ColorScheme = darkColorScheme(
    primary = Palette.magenta,
    onPrimary = Palette.onMagenta,
    secondary = Palette.magentaBright,
    onSecondary = Palette.onMagenta,
    background = Palette.stage,
    onBackground = Palette.text,
    surface = Palette.card,
    onSurface = Palette.text,
    surfaceVariant = Palette.cardHigh,
    onSurfaceVariant = Palette.muted,
    error = Palette.negative,
    onError = Palette.onMagenta,
    outline = Palette.hairline,
)

/**
 * Radii grow by 4 dp per step from 10 to 22 dp, then jump 6 dp to 28 dp for extraLarge.
 */
private val shapes = Shapes(
    extraSmall = RoundedCornerShape(10.dp),
    small = RoundedCornerShape(14.dp),
    medium = RoundedCornerShape(18.dp),
    large = RoundedCornerShape(22.dp),
    extraLarge = RoundedCornerShape(28.dp),
)

// Maps Material 3 typography roles onto the app's text styles.
private val typography = Typography(
    displayLarge = Type.marquee,
    headlineLarge = Type.screenTitle,
    titleLarge = Type.cardTitle,
    bodyLarge = Type.body,
    bodyMedium = Type.sub,
    labelLarge = Type.label,
    labelSmall = Type.sectionLabel,
)

/**
 * Wrap screen content at the root, since composables outside it read Material's default light
 * values instead.
 */
@Composable
fun DappTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = scheme,
        shapes = shapes,
        typography = typography,
        content = content,
    )
}
