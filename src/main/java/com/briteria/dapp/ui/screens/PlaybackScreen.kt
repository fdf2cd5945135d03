package com.briteria.dapp.ui.screens

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.Player
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import com.briteria.dapp.DappApp
import com.briteria.dapp.data.LocalCatalog
import com.briteria.dapp.data.Repo
import com.briteria.dapp.data.Session
import com.briteria.dapp.system.ShareCard
import com.briteria.dapp.ui.components.GhostPill
import com.briteria.dapp.ui.components.MagentaPill
import com.briteria.dapp.ui.components.TierChip
import com.briteria.dapp.ui.components.TintChip
import com.briteria.dapp.ui.theme.Palette
import com.briteria.dapp.ui.theme.Type
import kotlin.math.abs

/**
 * Full-screen playback of a Dapper's clip in a Media3 PlayerView, with the name
 * and alias up top. When the clip ends, a signature overlay slides up with
 * "Run it back", "Done" and a small "Print the receipt" share link.
 *
 * While the screen is shown it is kept on; leaving clears that and pauses the
 * shared player.
 */
@Composable
fun PlaybackScreen(slug: String, source: String, onDone: () -> Unit) {
    val app = DappApp.instance
    val repo: Repo = app.repo
    // Lookup falls back from the live catalog to the bundled one, then to the first standard-issue
    // entry. That last step throws if standardIssue is empty. The clip below is still chosen by
    // slug, not by the resolved dapper.
    val dapper = repo.catalog.value.firstOrNull { it.slug == slug }
        ?: LocalCatalog.bySlug[slug]
        ?: LocalCatalog.standardIssue.first()
    var ended by remember { mutableStateOf(false) }

    // Keep the screen on while playing; on leave, clear it and pause the player.
    val view = LocalView.current
    // Keyed on Unit, so this runs once per visit. Pausing on dispose stops the shared player from
    // playing on after the screen is gone.
    DisposableEffect(Unit) {
        view.keepScreenOn = true
        onDispose {
            view.keepScreenOn = false
            app.playerHolder.pause()
        }
    }
    // Autoplay: start the clip (honouring the silent-dap setting), buzz the
    // signature, and count the dap — preview plays don't count.
    LaunchedEffect(slug) {
        // Settings are read once per slug. Changing the silent-dap setting mid-clip only takes
        // effect on the next start.
        val prefs = app.session.snapshot()
        val silent = prefs[Session.K.silentDap] == true
        app.playerHolder.play(LocalCatalog.clipAsset(slug), silent)
        app.haptics.signature(dapper.tier)
        // This counts again whenever the effect restarts, that is on a new slug or on re-entering
        // the screen, not only on a fresh tap.
        if (source != "preview") repo.dapServed(dapper, source, null)
    }
    // When the clip ends, show the signature overlay.
    DisposableEffect(Unit) {
        // The listener only ever sets ended to true. Only "Run it back" clears it.
        val listener = object : Player.Listener {
            override fun onPlaybackStateChanged(playbackState: Int) {
                if (playbackState == Player.STATE_ENDED) ended = true
            }
        }
        // The player is shared beyond this screen, so the listener is removed on dispose to stop
        // it writing to state that no longer exists.
        app.playerHolder.player.addListener(listener)
        onDispose { app.playerHolder.player.removeListener(listener) }
    }

    // Drag vertically anywhere on the playback surface to leave. Only a drag of
    // more than 200px either way trips it, so tapping the player isn't a leave.
    var dragTotal by remember { mutableStateOf(0f) }
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Palette.stageDeep)
            .pointerInput(Unit) {
                // The total is net displacement in raw pixels, not dp. A drag down then back up
                // cancels out, and the threshold covers less distance on denser screens.
                detectVerticalDragGestures(
                    onDragStart = { dragTotal = 0f },
                    onDragEnd = { if (abs(dragTotal) > 200f) onDone() },
                    onVerticalDrag = { _, dy -> dragTotal += dy },
                )
            },
    ) {

        AndroidView(
            factory = { ctx ->
                PlayerView(ctx).apply {
                    // With no controller, a tap shows no controls, so taps never compete with the
                    // drag-to-leave gesture.
                    useController = false
                    // Zoom fills the screen and crops the video rather than letterboxing it.
                    resizeMode = AspectRatioFrameLayout.RESIZE_MODE_ZOOM
                    // Same base colour as both scrims, so the surface matches them before the
                    // first frame.
                    setShutterBackgroundColor(Palette.stageDeep.toArgb())
                    // The player is attached only when the view is created. It is the shared
                    // holder's player, not one owned by this screen, so it is detached on release.
                    player = app.playerHolder.player
                }
            },
            modifier = Modifier.fillMaxSize(),
            onRelease = { it.player = null },
        )

        // Name and alias up top, over a fading scrim and clear of the status bar.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(Brush.verticalGradient(listOf(Color(0xB8060D16), Color.Transparent)))
                .statusBarsPadding()
                .padding(horizontal = 20.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(dapper.name, style = Type.cardTitle, color = Palette.text)
            dapper.alias?.let {
                Spacer(Modifier.width(8.dp))
                Text("\u201c$it\u201d", style = Type.sub, color = Palette.muted)
            }
        }

        // When the clip ends, the overlay fades in and slides up at the bottom.
        AnimatedVisibility(
            visible = ended,
            modifier = Modifier.align(Alignment.BottomCenter),
            enter = fadeIn() + slideInVertically { it / 6 },
            exit = fadeOut(),
        ) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(Brush.verticalGradient(listOf(Color.Transparent, Color(0xF2060D16))))
                    .padding(horizontal = 24.dp)
                    .padding(top = 90.dp, bottom = 18.dp)
                    .navigationBarsPadding(),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(dapper.name, style = Type.name, color = Palette.text)
                Spacer(Modifier.height(8.dp))
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    TierChip(dapper.tier)
                    dapper.city?.let { TintChip(it) }
                }
                // Specialty line, hidden when it adds nothing (standard issue, or
                // the same text as the tier's label).
                val specialty = dapper.specialty?.takeIf {
                    // The tier label match is case-sensitive, while "standard issue" is matched
                    // ignoring case.
                    it != Palette.tierLabel(dapper.tier) && !it.equals("standard issue", ignoreCase = true)
                }
                specialty?.let {
                    Spacer(Modifier.height(10.dp))
                    Text(it, style = Type.sub, color = Palette.muted)
                }
                Spacer(Modifier.height(20.dp))

                // Replay (counted again outside preview) or leave.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Clearing ended first fades the overlay out, so the listener can show it
                    // again when the replay ends.
                    GhostPill(
                        "Run it back",
                        Modifier.weight(1f),
                        onClick = {
                            ended = false
                            app.haptics.tick()
                            app.playerHolder.rewindAndPlay()
                            if (source != "preview") repo.dapServed(dapper, source, null)
                        },
                    )
                    MagentaPill(
                        "Done",
                        Modifier.weight(1f),
                        onClick = onDone,
                    )
                }

                // Small share link for the receipt; only shown outside preview.
                if (source != "preview") {
                    Spacer(Modifier.height(14.dp))
                    // Read here in composition because composition locals can't be read inside the
                    // click lambda.
                    val context = LocalContext.current
                    Text(
                        "Print the receipt",
                        style = Type.label.copy(fontSize = 14.sp),
                        color = Palette.muted,
                        modifier = Modifier
                            .clip(CircleShape)
                            .clickable {
                                app.haptics.tick()
                                // The receipt carries the overall served count from the repo,
                                // not a count for this dapper.
                                ShareCard.shareReceipt(
                                    context,
                                    dapper,
                                    repo.dapsServed.value,
                                )
                            }
                            .padding(horizontal = 14.dp, vertical = 6.dp),
                    )
                }
            }
        }
    }
}
