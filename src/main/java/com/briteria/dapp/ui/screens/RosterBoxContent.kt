/*
 * Renders the drop box card: a box icon that rocks gently while idle, plus a prompt and button
 * that depend on whether a free drop is ready. The instance is itself a composable lambda, so
 * callers pass it where content is expected and Compose calls invoke. Pressing the button hands
 * the shared cracking and reveal states to openRosterBox. While cracking is true, a keyed effect
 * runs a burst of pulses that widen the tilt and enlarge the box. Status decides the branch: ready
 * shows a free open, otherwise a paid retry gated by the user's points balance.
 */
package com.briteria.dapp.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Inventory2
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.briteria.dapp.DappApp
import com.briteria.dapp.data.DropResultDto
import com.briteria.dapp.data.DropStatusDto
import com.briteria.dapp.data.Repo
import com.briteria.dapp.ui.components.GhostPill
import com.briteria.dapp.ui.components.MagentaPill
import com.briteria.dapp.ui.theme.Palette
import com.briteria.dapp.ui.theme.Type
import kotlinx.coroutines.CoroutineScope

/**
 * State objects are read at composition time rather than copied, so changes made elsewhere to
 * points, status, cracking or reveal show up here on the next recomposition.
 */
internal class RosterBoxContent(
    private val scope: CoroutineScope,
    private val repo: Repo,
    private val app: DappApp,
    private val pointsState: State<Long>,
    private val status: State<DropStatusDto>,
    private val cracking: MutableState<Boolean>,
    private val reveal: MutableState<DropResultDto?>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Column(
            Modifier.fillMaxWidth().padding(vertical = 26.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // The idle tilt runs for as long as this content stays composed, swinging between -3
            // and 3 every 900 ms and then back.
            val transition = rememberInfiniteTransition(label = "boxidle")
            val rockBase by transition.animateFloat(
                initialValue = -3f,
                targetValue = 3f,
                animationSpec = infiniteRepeatable(tween(900), RepeatMode.Reverse),
                label = "tilt"
            )
            // Impact goes from 0 (at rest) to 1 (peak of a pulse) and is remembered so it survives
            // recomposition.
            val impact = remember { Animatable(0f) }
            // Pulse the box while a drop is being opened.
            LaunchedEffect(cracking.value) {
                if (cracking.value) {
                    // Four pulses of 60 ms up and 110 ms down give about 680 ms of shaking; the
                    // effect restarts whenever the cracking flag changes.
                    var k = 0
                    while (k < 4) {
                        impact.animateTo(1f, tween(60))
                        impact.animateTo(0f, tween(110))
                        k++
                    }
                }
            }
            Box(
                Modifier
                    .size(110.dp)
                    .graphicsLayer {
                        // At the tilt peak of 3 while cracking, impact 0 gives 3·6·1 = 18 degrees
                        // and impact 1 gives 3·6·3 = 54 degrees; when idle, only the ±3 rock
                        // applies.
                        rotationZ = if (cracking.value) rockBase * 6f * (1f + impact.value * 2f) else rockBase
                        // Scale grows from 1.0 at rest to 1.16 at the peak of a pulse.
                        val s = 1f + 0.16f * impact.value
                        scaleX = s; scaleY = s
                    }
                    .shadow(24.dp, RoundedCornerShape(26.dp), spotColor = Palette.magenta.copy(alpha = 0.5f))
                    .clip(RoundedCornerShape(26.dp))
                    .background(Palette.cardTop),
                contentAlignment = Alignment.Center
            ) {
                Icon(Icons.Outlined.Inventory2, null, tint = Palette.magentaBright, modifier = Modifier.size(46.dp))
            }

            Spacer(Modifier.height(20.dp))

            if (status.value.ready) {
                Text("This one's on the house.", style = Type.cardTitle, color = Palette.text)
                Spacer(Modifier.height(6.dp))
                Text("The odds are printed on the box.", style = Type.sub, color = Palette.muted)
                Spacer(Modifier.height(18.dp))
                MagentaPill(
                    if (cracking.value) "Cracking…" else "Open it",
                    enabled = !cracking.value,
                    onClick = { openRosterBox(scope, cracking, repo, app, reveal, false) }
                )
            } else {
                // The ready_at value from the current status is turned into a phrase, and the
                // sentence closes with a full stop.
                Text("Next box ${readyPhrase(status.value.ready_at)}.", style = Type.cardTitle.copy(fontSize = 18.sp), color = Palette.text)
                Spacer(Modifier.height(6.dp))
                Text("Or don't wait.", style = Type.sub, color = Palette.muted)
                Spacer(Modifier.height(18.dp))
                val label = if (cracking.value) "Cracking…"
                else "Run it back · %,d pts".format(status.value.extra_drop_points)
                GhostPill(
                    label,
                    onClick = {
                        if (pointsState.value >= status.value.extra_drop_points) {
                            // Only this points-gated path passes true as the last argument; the
                            // free path passes false.
                            openRosterBox(scope, cracking, repo, app, reveal, true)
                        } else {
                            repo.toast("Not enough points.")
                        }
                    }
                )
            }
        }
    }
}
