/*
 * Draws the home screen from state flows held by the app's repository: points, streak, check-in
 * status, drop status, unread count, user, and the rotation from which the on-deck entry is
 * picked. HomeScreen collects these flows and reads the saved auto-dap flag once. It primes the
 * player with the on-deck clip, then lays out one scrolling column: header, optional update card,
 * on-deck card, the tap-or-hold button, the auto-dap toggle, an optional drop card and the
 * streak/check-in row. Navigation happens only through the lambdas passed in, so the caller
 * decides where each tap leads. The private composables below draw the card bodies from the
 * arguments they are given; releaseContent also calls UpdateManager to dismiss a release.
 */
package com.briteria.dapp.ui.screens

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Notifications
import androidx.compose.material3.Icon
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.em
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.runtime.rememberCoroutineScope
import com.briteria.dapp.DappApp
import com.briteria.dapp.R
import com.briteria.dapp.data.LocalCatalog
import com.briteria.dapp.data.OwnedDapper
import com.briteria.dapp.data.Repo
import com.briteria.dapp.data.Session
import com.briteria.dapp.system.UpdateManager
import com.briteria.dapp.ui.components.GlassCard
import com.briteria.dapp.ui.components.PortraitImage
import com.briteria.dapp.ui.components.SectionLabel
import com.briteria.dapp.ui.components.StageBackground
import com.briteria.dapp.ui.components.TierChip
import com.briteria.dapp.ui.components.TintChip
import com.briteria.dapp.ui.theme.Palette
import com.briteria.dapp.ui.theme.Type
import kotlinx.coroutines.launch

/**
 * Stateless about navigation: every callback is supplied by the caller, and only onManifesto has a
 * default, a no-op, so the hidden wordmark gesture does nothing unless a handler is passed.
 */
@Composable
fun HomeScreen(
    onDap: (String) -> Unit,
    onAutoDap: () -> Unit,
    onSwap: () -> Unit,
    onDrops: () -> Unit,
    onNotifications: () -> Unit,
    onWallet: () -> Unit,
    onToggleAuto: (Boolean) -> Unit,
    onManifesto: () -> Unit = {},
) {
    // The app singleton is read directly, so this screen shares the repository, session and player
    // with the rest of the app rather than owning its own copies.
    val app = DappApp.instance
    val repo = app.repo
    val scope = rememberCoroutineScope()

    // Each collectAsState subscribes to a repository flow and recomposes the screen whenever that
    // flow emits; all seven are read on every recomposition.
    val rotation by repo.rotation.collectAsState()
    val points by repo.points.collectAsState()
    val streak by repo.streak.collectAsState()
    val checkedIn by repo.checkedInToday.collectAsState()
    val dropStatus by repo.dropStatus.collectAsState()
    val unread by repo.unread.collectAsState()
    val user by repo.user.collectAsState()
    // The on-deck entry is derived from the current rotation on every recomposition; it can be
    // null, and then the on-deck card is skipped and a tap on the button does nothing.
    val dapper = Repo.pickOnDeck(rotation)

    // Starts as false and is filled from the saved session once, on first composition. The
    // comparison with true makes a missing key or a non-Boolean value count as off, so the switch
    // can show off for a frame before the snapshot is read.
    var autoEnabled by remember { mutableStateOf(false) }
    LaunchedEffect(Unit) { autoEnabled = app.session.snapshot()[Session.K.autoEnabled] == true }
    // The slug keys both the priming effect and the button's pointerInput. When the on-deck entry
    // changes, the clip is primed again and the gesture handler restarts, so its tap lambda sees
    // the new entry rather than the old one.
    val slug = dapper?.dapper?.slug
    // Prime the player with the on-deck clip.
    LaunchedEffect(slug) { dapper?.let { app.playerHolder.prime(LocalCatalog.clipAsset(it.dapper.slug)) } }

    StageBackground(centerFraction = 0.44f) {
        // verticalScroll comes before statusBarsPadding and the side padding, so the inset is
        // applied to the content inside the scroll.
        Column(
            Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .statusBarsPadding()
                .padding(horizontal = 20.dp)
        ) {
            Spacer(Modifier.height(10.dp))

            // ── Header ──
            val manifestoTaps = remember { mutableStateOf(0) }
            // Each wordmark tap changes the counter, which restarts this effect. When it reaches
            // 5, the counter is reset to 0 before onManifesto runs, so each opening needs five
            // fresh taps. Taps 1 to 4 do nothing, and there is no time limit between them. The
            // count lives in remember, so it is lost when the screen leaves composition.
            LaunchedEffect(manifestoTaps.value) { if (manifestoTaps.value >= 5) { manifestoTaps.value = 0; onManifesto() } }
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The click has no indication, so the hidden tap target shows no ripple and looks
                // like a plain logo.
                Image(
                    painter = painterResource(R.drawable.ic_wordmark),
                    contentDescription = "dapp.",
                    modifier = Modifier
                        .width(88.dp)
                        .clickable(
                            interactionSource = remember { MutableInteractionSource() },
                            indication = null
                        ) { manifestoTaps.value = manifestoTaps.value + 1 }
                )
                Spacer(Modifier.weight(1f))
                // Notifications bell
                Box(
                    contentAlignment = Alignment.Center,
                    modifier = Modifier
                        .size(38.dp)
                        .clip(CircleShape)
                        .background(Palette.tint)
                        .clickable(onClick = onNotifications)
                ) {
                    Icon(Icons.Outlined.Notifications, "Notifications", Modifier.size(20.dp), Palette.muted)
                    // Only a dot is drawn; the unread count itself is never shown, so 1 and 40
                    // look the same.
                    if (unread > 0) {
                        Box(
                            Modifier.align(Alignment.TopEnd).padding(top = 7.dp, end = 8.dp)
                                .size(7.dp).clip(CircleShape).background(Palette.magenta)
                        )
                    }
                }
                Spacer(Modifier.width(10.dp))
                // Points / wallet pill
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    modifier = Modifier
                        .clip(CircleShape)
                        .background(Palette.tint)
                        .clickable(onClick = onWallet)
                        .padding(horizontal = 12.dp, vertical = 8.dp)
                ) {
                    // "%,d" groups digits with the default locale's separator; for example, 12345
                    // shows as "12,345" in an English locale.
                    Text("%,d".format(points), style = Type.statSmall, color = Palette.text)
                    Spacer(Modifier.width(4.dp))
                    Text("pts", style = Type.chipText, color = Palette.dim)
                }
                Spacer(Modifier.width(10.dp))
                // Avatar initials
                Box(
                    contentAlignment = Alignment.Center,
                    modifier = Modifier
                        .size(38.dp)
                        .clip(CircleShape)
                        .background(Palette.cardHigh)
                        .border(1.dp, Palette.hairlineStrong, CircleShape)
                        .clickable(onClick = onSwap)
                ) {
                    // Falls back to "you" when there is no user, then keeps the first two
                    // characters and uppercases them: "you" gives "YO", and a one-character handle
                    // gives a single letter.
                    Text(
                        text = (user?.handle ?: "you").take(2).uppercase(),
                        color = Palette.text,
                        style = Type.chipText.copy(fontSize = 12.sp)
                    )
                }
            }

            Spacer(Modifier.height(26.dp))

            // ── Update notice ──
            val updateState by UpdateManager.state.collectAsState()
            // The context is captured here because releaseContent needs it to start the view
            // intent, and LocalContext can only be read in composition.
            val context = LocalContext.current
            val release = updateState.release
            // The update card appears only while UpdateManager reports a release; dismissing it
            // clears that state through UpdateManager, not through anything in this screen.
            if (release != null) {
                GlassCard(Modifier.fillMaxWidth(), corner = 20.dp) {
                    releaseContent(context, release, updateState)
                }
                Spacer(Modifier.height(16.dp))
            }

            // ── On deck ──
            SectionLabel("On deck")
            Spacer(Modifier.height(10.dp))
            if (dapper != null) {
                // The whole card is the click target for onSwap, the same action as the avatar;
                // the "Swap" text inside it is only a label.
                GlassCard(Modifier.fillMaxWidth(), onClick = onSwap) {
                    onDeckContent(dapper)
                }
            }

            Spacer(Modifier.height(34.dp))

            // ── Big DAP ME button ──
            val inf = rememberInfiniteTransition(label = "pulse")
            // Glow runs from 0.16 to 0.34 over 1300 ms and back, without end; the shadow adds 0.3,
            // so its alpha swings between 0.46 and 0.64.
            val glow by inf.animateFloat(
                initialValue = 0.16f, targetValue = 0.34f,
                animationSpec = infiniteRepeatable(tween(1300), RepeatMode.Reverse), label = "glow"
            )
            var pressed by remember { mutableStateOf(false) }
            // While pressed, the face shrinks to 95.5% and springs back to full size on release,
            // through animateFloatAsState's default animation.
            val pressScale by animateFloatAsState(if (pressed) 0.955f else 1f, label = "press")

            Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                // Outer ring around the pulsing button.
                Box(
                    Modifier
                        .size(246.dp)
                        .clip(CircleShape)
                        .border(1.dp, Palette.hairlineStrong, CircleShape),
                    contentAlignment = Alignment.Center
                ) {
                    // Scale comes first, so the shadow and the face shrink together. The shadow
                    // uses clip = false and sits before clip, so the glow is drawn outside the
                    // circular face, and the outer 246 dp ring leaves room for it around the 212
                    // dp button.
                    Box(
                        Modifier
                            .size(212.dp)
                            .scale(pressScale)
                            .shadow(
                                30.dp,
                                CircleShape,
                                clip = false,
                                ambientColor = Palette.magenta,
                                spotColor = Palette.magenta.copy(alpha = glow + 0.3f)
                            )
                            .clip(CircleShape)
                            .background(Palette.buttonFace)
                            .pointerInput(slug) {
                                // onPress runs for every press, whether it ends as a tap, a long
                                // press or a cancel. tryAwaitRelease suspends until the pointer
                                // lifts or the gesture is cancelled, so pressed is always reset.
                                // When onLongPress fires, onTap does not fire for the same press.
                                detectTapGestures(
                                    onTap = {
                                        // Tap → dap once with the on-deck clip.
                                        dapper?.let { onDap(it.dapper.slug) }
                                    },
                                    onLongPress = {
                                        // Hold → start auto-dap.
                                        onAutoDap()
                                    },
                                    onPress = {
                                        // Press feedback while held down.
                                        pressed = true
                                        tryAwaitRelease()
                                        pressed = false
                                    }
                                )
                            },
                        contentAlignment = Alignment.Center
                    ) {
                        Column(horizontalAlignment = Alignment.CenterHorizontally) {
                            Text(
                                "DAP ME",
                                style = Type.marquee.copy(fontSize = 34.sp, letterSpacing = 0.03.em),
                                color = Palette.onMagenta
                            )
                            Spacer(Modifier.height(4.dp))
                            Text(
                                "HOLD FOR AUTO",
                                style = Type.sectionLabel.copy(fontSize = 10.sp, letterSpacing = 0.14.em),
                                color = Palette.onMagenta.copy(alpha = 0.6f)
                            )
                        }
                    }
                }
            }

            Spacer(Modifier.height(18.dp))
            // align works here because this Text is a direct child of the Column, which applies
            // the horizontal alignment to it alone.
            Text(
                "Nobody laughed? One tap.",
                modifier = Modifier.align(Alignment.CenterHorizontally),
                style = Type.body,
                color = Palette.muted
            )

            Spacer(Modifier.height(26.dp))

            // ── Auto-dap toggle ──
            GlassCard(Modifier.fillMaxWidth(), corner = 20.dp) {
                // Only the loaded flag is passed down; the switch keeps its own copy, and
                // onToggleAuto is left to persist the change.
                toggleContent(onAutoDap, onToggleAuto, autoEnabled)
            }

            Spacer(Modifier.height(12.dp))

            // ── Drop ready ──
            if (dropStatus.ready) {
                // The card shows only while the drop status reports ready, and the whole card
                // opens onDrops.
                GlassCard(Modifier.fillMaxWidth(), corner = 20.dp, onClick = onDrops) {
                    dropReadyContent()
                }
                Spacer(Modifier.height(12.dp))
            }

            // ── Streak + check-in ──
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                // The streak chip is hidden at 0; the weighted spacer after it pushes the check-in
                // action to the right edge whether or not the chip is shown.
                if (streak > 0) {
                    TintChip("Day $streak", bg = Palette.gold.copy(alpha = 0.12f), fg = Palette.gold)
                    Spacer(Modifier.width(8.dp))
                }
                Spacer(Modifier.weight(1f))
                // Once the repository reports today's check-in, the action is replaced by a static
                // line and can no longer be tapped.
                if (!checkedIn) {
                    // The 12 dp offset shifts the padded touch area right, so the visible text
                    // lines up with the row's edge. The check-in runs in the screen's coroutine
                    // scope, and its result is handed to repo.toast; the work is cancelled if the
                    // screen leaves composition.
                    Text(
                        "Check in  +25",
                        style = Type.label.copy(fontSize = 14.sp),
                        color = Palette.magentaBright,
                        modifier = Modifier
                            .offset(x = 12.dp)
                            .clip(CircleShape)
                            .clickable { scope.launch { repo.toast(repo.checkin()) } }
                            .padding(horizontal = 12.dp, vertical = 8.dp)
                    )
                } else {
                    Text("Counted today.", style = Type.sub, color = Palette.mint)
                }
            }

            // The tall bottom spacer lets the last row scroll well clear of the screen's lower
            // edge.
            Spacer(Modifier.height(120.dp))
        }
    }
}

/** The update card: the new cut, its notes, where to get it, and a dismiss. */
@Composable
private fun releaseContent(context: Context, release: ReleaseRow, updateState: UpdateManager.UpdateState) {
    // The scope belongs to this card, so a dismiss still running is cancelled if the card leaves
    // composition.
    val scope = rememberCoroutineScope()
    Column(Modifier.padding(18.dp)) {
        Text("${release.version_name} is out", color = Palette.text, style = Type.cardTitle.copy(fontSize = 18.sp))
        // Notes that are null, empty or only whitespace are skipped along with their spacer, so
        // the title sits directly above the actions.
        release.notes?.takeIf { it.isNotBlank() }?.let {
            Spacer(Modifier.height(4.dp))
            Text(it, color = Palette.muted, style = Type.sub)
        }
        Spacer(Modifier.height(12.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Updates come straight from releases.example.
            Text(
                "Get it", style = Type.label.copy(fontSize = 14.sp), color = Palette.magentaBright,
                modifier = Modifier.clickable {
                    // Opens a fixed address with ACTION_VIEW, so whichever app handles web links
                    // shows it; nothing about the release itself is passed along.
                    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://releases.example")))
                }
            )
            Spacer(Modifier.width(18.dp))
            // Dismissing hides the card until a newer release is known.
            Text(
                "Later", style = Type.label.copy(fontSize = 14.sp), color = Palette.muted,
                modifier = Modifier.clickable { scope.launch { UpdateManager.dismiss(release.version_code) } }
            )
        }
    }
}

/** Who is on deck: portrait, name, alias and tier. */
@Composable
private fun onDeckContent(dapper: OwnedDapper) {
    // The owned entry wraps the catalog entry, and everything shown comes from the inner one.
    val d = dapper.dapper
    Row(verticalAlignment = Alignment.CenterVertically) {
        PortraitImage(LocalCatalog.portrait(d), Modifier.width(74.dp).height(88.dp), contentDescription = d.name)
        Column(Modifier.weight(1f).padding(horizontal = 14.dp, vertical = 12.dp)) {
            // The name is cut to one line with an ellipsis so long names do not push the "Swap"
            // label out of the row.
            Text(d.name, color = Palette.text, style = Type.cardTitle.copy(fontSize = 18.sp), maxLines = 1, overflow = TextOverflow.Ellipsis)
            // The alias row is left out entirely when there is none, so the tier chip moves up.
            d.displayAlias?.let { Text(it, color = Palette.dim, style = Type.sub, maxLines = 1) }
            Spacer(Modifier.height(6.dp))
            TierChip(d.tier)
        }
        // This text has no click handler; the surrounding card's onClick handles the swap.
        Text("Swap", style = Type.label.copy(fontSize = 14.sp), color = Palette.magentaBright, modifier = Modifier.padding(end = 16.dp))
    }
}

/** The Auto Dap switch; the title opens the Auto Dap screen. */
@Composable
private fun toggleContent(onAutoDap: () -> Unit, onToggleAuto: (Boolean) -> Unit, autoEnabled: Boolean) {
    // Follows the switch at once; reseeded whenever the caller's value changes.
    var on by remember(autoEnabled) { mutableStateOf(autoEnabled) }
    // The title column and the switch are separate targets: tapping the text opens the Auto Dap
    // screen, and tapping the switch only toggles.
    Row(Modifier.padding(horizontal = 18.dp, vertical = 14.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f).clickable(onClick = onAutoDap)) {
            Text("Auto Dap", color = Palette.text, style = Type.cardTitle.copy(fontSize = 18.sp))
            Text("It knows when it's just you.", color = Palette.muted, style = Type.sub)
        }
        // The local value is flipped before onToggleAuto runs, so the switch moves at once. The
        // caller's autoEnabled is not changed here, so remember keeps the local value until that
        // argument itself changes.
        Switch(
            checked = on,
            onCheckedChange = { on = it; onToggleAuto(it) },
            colors = SwitchDefaults.colors(checkedThumbColor = Palette.text, checkedTrackColor = Palette.magenta,
                uncheckedThumbColor = Palette.muted, uncheckedTrackColor = Palette.tint,
                uncheckedBorderColor = Palette.hairlineStrong),
        )
    }
}

/** A drop is waiting; the card opens Roster. */
@Composable
private fun dropReadyContent() {
    // The "Open" chip is decoration only; the tap is handled by the card that HomeScreen wraps
    // around this row.
    Row(Modifier.padding(horizontal = 18.dp, vertical = 14.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text("Drop ready", color = Palette.text, style = Type.cardTitle.copy(fontSize = 18.sp))
            Text("A box is waiting on Roster.", color = Palette.muted, style = Type.sub)
        }
        TintChip("Open", bg = Palette.magenta.copy(alpha = 0.14f), fg = Palette.magentaBright)
    }
}
