/*
 * Shared Jetpack Compose building blocks for the app's screens: a stage backdrop, cards, chips,
 * action pills, portraits, an odds bar, a bottom tab bar and spacers. Every composable except the
 * two spacer helpers puts the caller's Modifier at the start of its own chain, so the caller's
 * size and placement apply before the component adds clipping, background and padding. Colors and
 * text styles come from Palette and Type. The only state held here is the remembered interaction
 * source for each tab in the tab bar.
 */
package com.briteria.dapp.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.briteria.dapp.data.Portrait
import com.briteria.dapp.ui.theme.Palette
import com.briteria.dapp.ui.theme.Type
import java.util.Locale
import kotlin.math.max

/**
 * Full-bleed stage backdrop with a soft radial glow.
 */
@Composable
fun StageBackground(
    modifier: Modifier = Modifier,
    centerFraction: Float = .42f,
    content: @Composable BoxScope.() -> Unit,
) {
    // drawBehind paints the glow over the solid stage color but under the children. The gradient
    // and the circle share one center and radius, so the fade reaches its transparent end exactly
    // at the circle's edge. For example, with a 400 by 800 px box and the default fraction, the
    // center is (200, 336) and the radius is 288.
    Box(
        modifier
            .fillMaxSize()
            .background(Palette.stage)
            .drawBehind {
                // Radial glow centered horizontally, placed at centerFraction of the height.
                drawCircle(
                    brush = Brush.radialGradient(
                        colors = listOf(Color(0x1AFF3DD8), Color(0x00FF3DD8)),
                        center = Offset(size.width * .5f, size.height * centerFraction),
                        radius = size.width * .72f,
                    ),
                    radius = size.width * .72f,
                    center = Offset(size.width * .5f, size.height * centerFraction),
                )
            },
    ) { content() }
}

@Composable
fun SectionLabel(text: String, modifier: Modifier = Modifier) {
    // Uppercasing with Locale.US gives the same letters on every device, whatever its locale (a
    // Turkish locale, for example, would change how i is uppercased).
    Text(text.uppercase(Locale.US), modifier, color = Palette.dim, style = Type.sectionLabel)
}

/** Rounded card with a hairline border, optionally clickable. */
@Composable
fun GlassCard(
    modifier: Modifier = Modifier,
    corner: Dp = 22.dp,
    fill: Color = Palette.card,
    onClick: (() -> Unit)? = null,
    content: @Composable () -> Unit,
) {
    // Clip and border use the same shape, so the hairline follows the rounded corners.
    val shape = RoundedCornerShape(corner)
    // Clipping comes before background and clickable, so both the fill and the press ripple stay
    // inside the corners. With a null onClick no clickable is added, so the card gets no ripple
    // and no click semantics.
    Box(
        modifier
            .clip(shape)
            .background(fill)
            .border(1.dp, Palette.hairline, shape)
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier),
    ) { content() }
}

/** Thin full-width rule. */
@Composable
fun Hairline(modifier: Modifier = Modifier) {
    // The caller's modifier comes first, so any padding it adds insets the rule rather than the
    // surrounding layout.
    Box(modifier.fillMaxWidth().height(1.dp).background(Palette.hairline))
}

/** Small tinted capsule. */
@Composable
fun TintChip(
    text: String,
    modifier: Modifier = Modifier,
    bg: Color = Palette.tint,
    fg: Color = Palette.muted,
) {
    // Padding comes after background, so the tint fills the padded area as well as the text.
    Box(
        modifier
            .clip(CircleShape)
            .background(bg)
            .padding(horizontal = 10.dp, vertical = 5.dp),
    ) { Text(text, color = fg, style = Type.chipText) }
}

/** Tiny capsule with a colored tier dot + tier label. */
@Composable
fun TierChip(tier: String, modifier: Modifier = Modifier) {
    // The dot and the capsule both use the tier color; the capsule uses it at 14% alpha.
    val c = Palette.tierColor(tier)
    // Only the "b" tier has its label drawn in a fixed color; every other tier's label uses its
    // own tier color.
    val labelColor = if (tier == "b") Color(0xFF93A9C4) else c
    Row(
        modifier
            .clip(CircleShape)
            .background(c.copy(alpha = .14f))
            .padding(horizontal = 10.dp, vertical = 5.dp),
        horizontalArrangement = Arrangement.spacedBy(5.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(Modifier.size(6.dp).clip(CircleShape).background(c))
        Text(Palette.tierLabel(tier), color = labelColor, style = Type.chipText)
    }
}

/**
 * The pattern adds grouping separators, and String.format uses the default locale. In a US locale,
 * for example, 1234567 renders as "1,234,567 pts".
 */
@Composable
fun PointsText(
    points: Long,
    modifier: Modifier = Modifier,
    color: Color = Palette.text,
) = Text("%,d pts".format(points), modifier, color = color, style = Type.statSmall)

/** The filled magenta CTA with the brand glow. */
@Composable
fun MagentaPill(
    text: String,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    height: Dp = 54.dp,
    onClick: () -> Unit,
) {
    // The shadow is applied before the clip, so the glow spreads outside the pill instead of being
    // cut off, and a 0 dp elevation removes it when disabled. The disabled fill is a gradient of
    // one color twice, which is a flat color but keeps both branches a Brush for the background
    // call. clickable(enabled = false) makes the pill ignore taps.
    Box(
        modifier
            .height(height)
            .shadow(
                elevation = if (enabled) 14.dp else 0.dp,
                shape = CircleShape,
                ambientColor = Palette.magenta,
                spotColor = Palette.magenta,
            )
            .clip(CircleShape)
            .background(
                if (enabled) Palette.buttonFace
                else Brush.linearGradient(listOf(Palette.cardHigh, Palette.cardHigh)),
            )
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = 26.dp),
        contentAlignment = Alignment.Center,
    ) {
        // The label dims along with the fill when the pill is disabled.
        Text(
            text,
            color = if (enabled) Palette.onMagenta else Palette.faint,
            style = Type.label,
        )
    }
}

/** Quiet secondary pill. */
@Composable
fun GhostPill(
    text: String,
    modifier: Modifier = Modifier,
    height: Dp = 54.dp,
    textColor: Color = Palette.text,
    onClick: () -> Unit,
) {
    // The layering is the same as MagentaPill without the shadow: clip, tint, a border on the same
    // circle, then the click area and inner padding.
    Box(
        modifier
            .height(height)
            .clip(CircleShape)
            .background(Palette.tint)
            .border(1.dp, Palette.hairlineStrong, CircleShape)
            .clickable(onClick = onClick)
            .padding(horizontal = 24.dp),
        contentAlignment = Alignment.Center,
    ) { Text(text, color = textColor, style = Type.label) }
}

/** Resolves a [Portrait] to an image or a tinted monogram. */
@Composable
fun PortraitImage(
    portrait: Portrait,
    modifier: Modifier = Modifier,
    contentDescription: String? = null,
    large: Boolean = false,
) {
    when (portrait) {
        is Portrait.Asset -> Box(modifier.background(Palette.cardHigh)) {
            // Assets load through Coil from the app's posters folder by key, as webp. The cardHigh
            // background shows while the image loads or if nothing is drawn.
            AsyncImage(
                model = "file:///android_asset/posters/${portrait.key}.webp",
                contentDescription = contentDescription,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
        }
        is Portrait.Remote -> Box(
            modifier.background(Brush.linearGradient(listOf(Palette.cardHigh, Palette.cardTop))),
            contentAlignment = Alignment.Center,
        ) {
            // The initials are laid down before the image, so they show while the remote image
            // loads and stay visible if it draws nothing.
            Text(portrait.fallbackInitials, color = Palette.muted, style = Type.name.copy(fontSize = 22.sp))
            AsyncImage(
                model = portrait.url,
                contentDescription = contentDescription,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
        }
        is Portrait.Monogram -> Box(
            modifier.background(Brush.linearGradient(listOf(Palette.cardHigh, Palette.cardTop))),
            contentAlignment = Alignment.Center,
        ) {
            // A large monogram sits in a 150 dp circle tinted at 10% alpha, with 58 sp marquee
            // text. The small one is plain 22 sp name text.
            if (large) {
                Box(
                    Modifier.size(150.dp).clip(CircleShape).background(portrait.color.copy(alpha = .10f)),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(portrait.initials, color = portrait.color, style = Type.marquee.copy(fontSize = 58.sp))
                }
            } else {
                Text(portrait.initials, color = portrait.color, style = Type.name.copy(fontSize = 22.sp))
            }
        }
    }
}

/** Stacked probability bar with a legend. */
@Composable
fun OddsBar(segments: List<OddsSegment>, modifier: Modifier = Modifier) {
    Column(modifier, verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // Clipping the whole row rounds only the outer ends of the combined bar, not each segment.
        Row(Modifier.fillMaxWidth().height(10.dp).clip(CircleShape)) {
            // Weights are relative, and each has a floor of 0.8. This keeps zero or negative
            // percentages from reaching weight, which requires a value above zero, and keeps tiny
            // segments visible. For example, pcts of 60, 39.5 and 0 get weights 60, 39.5 and 0.8,
            // so the last takes 0.8/100.3 of the width.
            segments.forEach { seg ->
                Box(
                    Modifier
                        .weight(max(seg.pct.toFloat(), 0.8f))
                        .fillMaxSize()
                        .background(seg.color),
                )
            }
        }
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(14.dp)) {
            segments.forEach { seg ->
                Row(horizontalArrangement = Arrangement.spacedBy(5.dp), verticalAlignment = Alignment.CenterVertically) {
                    Box(Modifier.size(7.dp).clip(CircleShape).background(seg.color))
                    // The legend shows each label with its percentage through trimPct, in the same
                    // order and colors as the bar.
                    Text("${seg.label} ${trimPct(seg.pct)}", color = Palette.muted, style = Type.chipText)
                }
            }
        }
    }
}

/**
 * Whole values drop the decimal part, so 25.0 gives "25%" and 12.5 gives "12.5%". Values that
 * toLong cannot round-trip, such as NaN or magnitudes beyond Long, fail the equality check and
 * keep their default Double text.
 */
private fun trimPct(v: Double) = (if (v == v.toLong().toDouble()) "${v.toLong()}" else "$v") + "%"

/**
 * Draws one equally weighted column per DappTab entry, in declaration order. The current tab is
 * tinted magenta, and a tap reports its tab through onSelect.
 */
@Composable
fun PillTabBar(
    current: DappTab,
    homeIcon: Painter,
    icons: Map<DappTab, ImageVector>,
    modifier: Modifier = Modifier,
    onSelect: (DappTab) -> Unit,
) {
    // The background comes before navigationBarsPadding, so the card color extends under the
    // system navigation bar while the items sit above it.
    Column(modifier.fillMaxWidth().background(Palette.card).navigationBarsPadding()) {
        Hairline()
        Row(
            Modifier.fillMaxWidth().height(64.dp).padding(horizontal = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            DappTab.entries.forEach { t ->
                val selected = t == current
                val tint = if (selected) Palette.magenta else Palette.dim
                // Each tab remembers its own source by its position in the loop, which stays
                // stable because the set of entries is fixed. Passing indication = null turns off
                // the press ripple.
                val interaction = remember { MutableInteractionSource() }
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .clickable(
                            interactionSource = interaction,
                            indication = null,
                            onClick = { onSelect(t) },
                        )
                        .padding(vertical = 8.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(3.dp),
                ) {
                    // Home takes the separate Painter. Every other tab must be present in icons,
                    // because getValue throws NoSuchElementException for a missing key.
                    if (t == DappTab.Home) {
                        Icon(homeIcon, contentDescription = t.label, tint = tint, modifier = Modifier.size(24.dp))
                    } else {
                        Icon(icons.getValue(t), contentDescription = t.label, tint = tint, modifier = Modifier.size(24.dp))
                    }
                    // One line with clipping keeps long labels from growing the 64 dp row.
                    Text(
                        text = t.label,
                        color = tint,
                        style = Type.tabLabel,
                        textAlign = TextAlign.Center,
                        maxLines = 1,
                        overflow = TextOverflow.Clip,
                    )
                }
            }
        }
    }
}

@Composable
fun EmptyState(title: String, sub: String, modifier: Modifier = Modifier) {
    // The 42 dp vertical padding gives the empty message room within scrolling lists.
    Column(
        modifier.fillMaxWidth().padding(vertical = 42.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Text(title, color = Palette.muted, style = Type.cardTitle)
        Text(sub, color = Palette.dim, textAlign = TextAlign.Center, style = Type.sub)
    }
}

/**
 * Fixed horizontal gap for use between items in a Row.
 */
@Composable
fun RowSpacer(width: Dp) = Spacer(Modifier.width(width))

@Composable
fun ColSpacer(height: Dp) = Spacer(Modifier.height(height))
