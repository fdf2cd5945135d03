/*
 * Plays a timed intro animation, then hands control back through onDone. One LaunchedEffect starts
 * several concurrent coroutines. Each waits its own delay and then drives Animatables for the
 * fist, wordmark, period dot, tagline and load bar. The layout reads those values, mostly inside
 * graphicsLayer blocks, so each frame redraws without changing layout. Every animation ends by
 * 2050 ms, and onDone fires at 2400 ms unless the screen leaves composition first, which cancels
 * the effect.
 */
package com.briteria.dapp.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.keyframes
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import com.briteria.dapp.R
import com.briteria.dapp.ui.components.StageBackground
import com.briteria.dapp.ui.theme.Palette
import com.briteria.dapp.ui.theme.Type
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * The curve reaches full progress early, so motion slows sharply towards the end. It is used for
 * the fist and the wordmark rise.
 */
internal val strongEaseOut = CubicBezierEasing(0.22f, 1.0f, 0.36f, 1.0f)
/**
 * The second control point's y of 1.56 makes the curve pass its target before settling, which
 * gives the period dot its bounce.
 */
internal val bounce = CubicBezierEasing(0.34f, 1.56f, 0.64f, 1.0f)

@Composable
fun SplashScreen(onDone: () -> Unit) {
    // The Y offsets are in dp and are multiplied by density when drawn. The fist starts 185 dp
    // below its resting place.
    val fistY = remember { Animatable(185f) }
    val fistAlpha = remember { Animatable(0f) }
    val fistScale = remember { Animatable(0.86f) }

    val wordY = remember { Animatable(18f) }
    val wordAlpha = remember { Animatable(0f) }

    // The period dot starts 140 dp above its resting place and drops down.
    val periodY = remember { Animatable(-140f) }
    val periodAlpha = remember { Animatable(0f) }

    val tagAlpha = remember { Animatable(0f) }
    // The load bar's fill fraction runs from 0 to 1 and is applied as scaleX.
    val bar = remember { Animatable(0f) }

    // The Unit key means this runs once per entry into composition. Every delay below counts from
    // that start, not from the other coroutines.
    LaunchedEffect(Unit) {
        launch { bar.animateTo(1f, tween(2050, easing = FastOutSlowInEasing)) }

        launch {
            // The inner launches let alpha and scale run alongside the Y motion. Alpha finishes at
            // 520 ms, scale at 780 ms and Y at 800 ms.
            delay(160)
            launch { fistAlpha.animateTo(1f, tween(360, easing = LinearEasing)) }
            launch { fistScale.animateTo(1f, tween(620, easing = strongEaseOut)) }
            fistY.animateTo(
                0f,
                keyframes {
                    durationMillis = 640
                    // In keyframes an easing applies to the segment that starts at its keyframe.
                    // Here the fist rises linearly to -10 by 400 ms, eases back down to 4 by 520
                    // ms, then settles linearly to 0.
                    185f at 0
                    (-10f) at 400 using strongEaseOut
                    4f at 520
                    0f at 640
                },
            )
        }

        launch {
            // The wordmark fades and rises from 420 ms to 840 ms.
            delay(420)
            launch { wordAlpha.animateTo(1f, tween(300)) }
            wordY.animateTo(0f, tween(420, easing = strongEaseOut))
        }

        launch {
            // The dot appears at 760 ms and first lands at 940 ms.
            delay(760)
            launch { periodAlpha.animateTo(1f, tween(120)) }
            periodY.animateTo(
                0f,
                keyframes {
                    // The last keyframe is at 470 ms, so the dot holds at 0 for the final 90 ms.
                    durationMillis = 560
                    (-140f) at 0
                    // Each bounce segment moves from 0 to a lower peak: -26, then -9. Because the
                    // curve overshoots, the dot rises a little past each peak before falling
                    // linearly back to 0.
                    0f at 180 using bounce
                    (-26f) at 250
                    0f at 330 using bounce
                    (-9f) at 400
                    0f at 470
                },
            )
        }

        launch {
            // The tagline fades in from 1180 ms to 1500 ms.
            delay(1180)
            tagAlpha.animateTo(1f, tween(320))
        }

        // The bar is full at 2050 ms, so it stays full for 350 ms before leaving.
        delay(2400)
        onDone()
    }

    StageBackground(centerFraction = 0.4f) {
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Logomark — clipped to 176dp so the overshoot of the Y translation is cropped.
            Box(
                modifier = Modifier
                    .size(176.dp)
                    .clipToBounds(),
                contentAlignment = Alignment.Center,
            ) {
                Image(
                    painter = painterResource(id = R.drawable.ic_dapp_fist),
                    contentDescription = null,
                    modifier = Modifier
                        .size(152.dp)
                        .graphicsLayer {
                            // density comes from the graphics layer scope and converts the dp
                            // offset to pixels.
                            translationY = fistY.value * density
                            alpha = fistAlpha.value
                            scaleX = fistScale.value
                            scaleY = fistScale.value
                        },
                )
            }
            Spacer(Modifier.height(30.dp))
            Row(
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Bottom,
            ) {
                Image(
                    painter = painterResource(id = R.drawable.ic_wordmark_letters),
                    contentDescription = "dapp.",
                    modifier = Modifier
                        .width(161.dp)
                        .graphicsLayer {
                            translationY = wordY.value * density
                            alpha = wordAlpha.value
                        },
                )
                Spacer(Modifier.width(6.dp))
                // Padding comes before size, so the 11 dp dot sits 13 dp above the row's bottom.
                // graphicsLayer comes before clip and background, so the translation moves the
                // whole drawn circle.
                Box(
                    modifier = Modifier
                        .padding(bottom = 13.dp)
                        .size(11.dp)
                        .graphicsLayer {
                            translationY = periodY.value * density
                            alpha = periodAlpha.value
                        }
                        .clip(CircleShape)
                        .background(Palette.magentaBright),
                )
            }
            Spacer(Modifier.height(26.dp))
            Text(
                text = "THE ONLY APP THAT GIVES YOU DAPS",
                style = Type.sectionLabel.copy(fontSize = 11.5.sp, letterSpacing = 0.18.em),
                color = Palette.muted,
                textAlign = TextAlign.Center,
                modifier = Modifier.alpha(tagAlpha.value),
            )
        }

        // Bottom load bar — 2 dp magenta rule, grows left→right over 2050 ms.
        Box(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .padding(horizontal = 60.dp)
                .padding(bottom = 84.dp)
                .fillMaxWidth()
                .height(2.dp)
                .background(Color(0xFF22354D)),
            contentAlignment = Alignment.TopStart,
        ) {
            // The dark track stays visible behind this fill until bar reaches 1.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .graphicsLayer {
                        scaleX = bar.value
                        // With the origin at the left edge, scaling grows the fill rightward. For
                        // example, at bar 0.5 it covers the left half of the track.
                        transformOrigin = TransformOrigin(0f, 0.5f)
                    }
                    .background(Palette.magenta),
            )
        }
    }
}
