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
 * Dark scheme only; onError reuses the dark Stage color for text on the red error fill. Roles not
 * listed keep darkColorScheme defaults.
 */
private val scheme: ColorScheme = darkColorScheme(
    primary = Palette.Magenta,
    onPrimary = Palette.OnMagenta,
    secondary = Palette.MagentaBright,
    onSecondary = Palette.OnMagenta,
    background = Palette.Stage,
    onBackground = Palette.Text,
    surface = Palette.Card,
    onSurface = Palette.Text,
    surfaceVariant = Palette.CardHigh,
    onSurfaceVariant = Palette.Muted,
    error = Palette.Negative,
    onError = Palette.OnMagenta,
    outline = Palette.Hairline,
)

/**
 * Corner radii grow with component size, from 10 dp to 28 dp.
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
    displayLarge = Type.Marquee,
    headlineLarge = Type.ScreenTitle,
    titleLarge = Type.CardTitle,
    bodyLarge = Type.Body,
    bodyMedium = Type.Sub,
    labelLarge = Type.Label,
    labelSmall = Type.SectionLabel,
)

/**
 * Always applies the dark scheme whatever the system setting; typography roles not mapped keep
 * Material 3 defaults.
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
