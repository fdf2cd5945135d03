/*
 * Renders the wallet, records and notifications screens, plus shared row and header helpers. Each
 * screen takes the app-wide repository from DappApp and watches its sign-in flag. Signed-in users
 * see data fetched from the server, and guests see data the repository keeps locally. Server calls
 * run inside a LaunchedEffect keyed on that flag and are wrapped in runCatching, so a failed
 * request leaves the screen showing its empty or earlier state. The fetched data lives in
 * remembered state, so it is fetched again whenever the screen re-enters composition. timeAgo
 * turns epoch-millisecond timestamps into the short age labels shown under each row.
 */
package com.briteria.dapp.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material3.Icon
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
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.briteria.dapp.DappApp
import com.briteria.dapp.data.AchievementDto
import com.briteria.dapp.data.LedgerRowDto
import com.briteria.dapp.data.NotificationDto
import com.briteria.dapp.data.RecordsDto
import com.briteria.dapp.ui.components.GlassCard
import com.briteria.dapp.ui.components.StageBackground
import com.briteria.dapp.ui.theme.Palette
import com.briteria.dapp.ui.theme.Type

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Draws the back button only when onBack is non-null, and the subtitle line only when subtitle is
 * non-null, so callers can pass null to drop either.
 */
@Composable
fun ScreenHeader(title: String, subtitle: String?, onBack: (() -> Unit)?) {
    Column(Modifier.padding(horizontal = 20.dp)) {
        Spacer(Modifier.height(14.dp))
        if (onBack != null) {
            Box(
                Modifier.size(38.dp).clip(CircleShape).background(Palette.tint).clickable(onClick = onBack),
                contentAlignment = Alignment.Center,
            ) { Icon(Icons.AutoMirrored.Outlined.ArrowBack, "Back", Modifier.size(19.dp), tint = Palette.text) }
            Spacer(Modifier.height(14.dp))
        }
        Text(title, color = Palette.text, style = Type.screenTitle)
        if (subtitle != null) {
            Spacer(Modifier.height(4.dp))
            Text(subtitle, color = Palette.muted, style = Type.body)
        }
    }
}

// ===========================================================================
// WALLET
// ===========================================================================
@Composable
fun WalletScreen(onBack: () -> Unit) {
    // Reads points and the guest ledger from the repository even when signed in, and the header
    // always shows the repository's points count.
    val repo = DappApp.instance.repo
    val authed by repo.authed.collectAsState()
    val points by repo.points.collectAsState()
    val guestLedger by repo.ledger.collectAsState()
    // Starts empty and is filled only by a successful wallet() call; a thrown request keeps the
    // empty list, so the "No transactions yet." text appears.
    var serverLedger by remember { mutableStateOf<List<LedgerRowDto>>(emptyList()) }

    // Re-runs each time authed changes, so signing in while this screen is open triggers the fetch
    // without reopening it.
    LaunchedEffect(authed) {
        if (authed) runCatching { serverLedger = repo.api.wallet().ledger }
    }

    StageBackground(centerFraction = 0.1f) {
        LazyColumn(modifier = Modifier.statusBarsPadding(), contentPadding = PaddingValues(bottom = 60.dp)) {
            // The %,d pattern groups digits using the default locale, so 12345 points becomes
            // "12,345 points" in an English locale.
            item { ScreenHeader("Wallet", "${"%,d".format(points)} points", onBack) }
            // Signed-in users see the server ledger, guests the locally kept one
            if (authed) {
                items(serverLedger.size) { i ->
                    val row = serverLedger[i]
                    LedgerLine(row.note ?: row.kind, timeAgo(row.created_at), row.delta)
                }
                // Adds the placeholder as a separate item after the rows, so it shows only while
                // the list is empty, including while the request is still pending.
                if (serverLedger.isEmpty()) item {
                    Text(
                        "No transactions yet.",
                        Modifier.padding(horizontal = 22.dp, vertical = 18.dp),
                        style = Type.body, color = Palette.muted,
                    )
                }
            } else {
                // Guest rows use the local line's ts field as their timestamp, where server rows
                // use created_at.
                items(guestLedger.size) { i ->
                    val line = guestLedger[i]
                    LedgerLine(line.note, timeAgo(line.ts), line.delta)
                }
                if (guestLedger.isEmpty()) item {
                    Text(
                        "Points you earn show up here.",
                        Modifier.padding(horizontal = 22.dp, vertical = 18.dp),
                        style = Type.body, color = Palette.muted,
                    )
                }
            }
        }
    }
}

/**
 * Lays out one ledger entry, with reason and age on the left and the signed point change on the
 * right.
 */
@Composable
private fun LedgerLine(title: String, sub: String, delta: Long) {
    Row(Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 9.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(title, color = Palette.text, style = Type.bodyMedium)
            Text(sub, color = Palette.dim, style = Type.sub.copy(fontSize = 12.sp))
        }
        // Only positive values get an explicit plus sign, because %,d already prints the minus. So
        // 50 shows as "+50", -20 as "-20" and 0 as "0".
        Text(
            (if (delta > 0) "+" else "") + "%,d".format(delta),
            color = when {
                delta > 0 -> Palette.mint
                delta < 0 -> Palette.negative
                else -> Palette.dim
            },
            style = Type.statSmall,
        )
    }
}

// ===========================================================================
// MY RECORDS
// ===========================================================================
@Composable
fun RecordsScreen(onBack: () -> Unit) {
    // The streak and bomb log always come from the repository's local flows, while the other
    // counters prefer server records when they are loaded.
    val repo = DappApp.instance.repo
    val authed by repo.authed.collectAsState()
    val guestServed = repo.dapsServed.collectAsState()
    val bombs by repo.bombLog.collectAsState()
    val streak = repo.streak.collectAsState()
    val server = remember { mutableStateOf<RecordsDto?>(null) }

    // On failure, or while signed out, server stays null and the tiles below fall back to guest or
    // zero values.
    LaunchedEffect(authed) {
        if (authed) runCatching { server.value = repo.api.records() }
    }

    StageBackground(centerFraction = 0.1f) {
        LazyColumn(modifier = Modifier.statusBarsPadding(), contentPadding = PaddingValues(bottom = 60.dp)) {
            // Header item: stat tiles, standing and the bomb log intro.
            item { with(RecordsItemContent(onBack, server, guestServed, streak)) { invoke() } }
            if (bombs.isEmpty()) {
                item {
                    Text(
                        "Bombings you launch and bombs you catch appear here.",
                        Modifier.padding(horizontal = 20.dp, vertical = 16.dp), style = Type.sub, color = Palette.dim,
                    )
                }
            } else {
                // Only the 30 most recent entries are listed
                items(bombs.take(30).size) { i ->
                    val b = bombs[i]
                    // Only the exact source "out" counts as outgoing; any other source is drawn
                    // as an incoming bomb with the DEFUSED tag.
                    val outgoing = b.source == "out"
                    Row(Modifier.fillMaxWidth().padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                        Box(
                            Modifier.size(38.dp).clip(CircleShape).background(if (outgoing) Palette.gold else Palette.negative),
                            contentAlignment = Alignment.Center,
                        ) { Text("💣", fontSize = 16.sp) }
                        Column(Modifier.padding(start = 12.dp).weight(1f)) {
                            Text(
                                if (outgoing) "You bombed ${b.name}" else "${b.name} bombed you",
                                style = Type.bodyMedium, color = Palette.text, maxLines = 1, overflow = TextOverflow.Ellipsis,
                            )
                            Text(timeAgo(b.ts), style = Type.sub.copy(fontSize = 12.sp), color = Palette.dim)
                        }
                        if (!outgoing) Text("DEFUSED", style = Type.label, color = Palette.mint)
                    }
                }
            }
        }
    }
}

/**
 * Stat tiles take their width from the caller's modifier, so a row of weight(1f) tiles splits the
 * width evenly.
 */
@Composable
internal fun StatTile(label: String, value: String, modifier: Modifier = Modifier) {
    GlassCard(modifier = modifier, corner = 18.dp) {
        Column(Modifier.padding(16.dp)) {
            Text(value, style = Type.stat, color = Palette.text)
            Spacer(Modifier.height(2.dp))
            Text(label, style = Type.sub.copy(fontSize = 12.5.sp), color = Palette.dim)
        }
    }
}

@Composable
internal fun AchievementRow(a: AchievementDto) {
    // An achievement counts as earned exactly when earned_at is set. Earned ones get a gold dot,
    // full-colour title and check mark, and unearned ones are dimmed.
    val earned = a.earned_at != null
    Row(Modifier.fillMaxWidth().padding(horizontal = 18.dp, vertical = 12.dp), verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.size(10.dp).clip(CircleShape).background(if (earned) Palette.gold else Palette.faint))
        Column(Modifier.weight(1f).padding(horizontal = 13.dp)) {
            Text(a.title, style = Type.bodyMedium, color = if (earned) Palette.text else Palette.dim)
            // The blurb line is omitted when blurb is null.
            a.blurb?.let { Text(it, style = Type.sub.copy(fontSize = 12.5.sp), color = Palette.dim) }
        }
        if (earned) Text("✓", style = Type.bodyMedium, color = Palette.gold)
    }
}

// ===========================================================================
// NOTIFICATIONS
// ===========================================================================
@Composable
fun NotificationsScreen(onBack: () -> Unit) {
    val repo = DappApp.instance.repo
    val authed by repo.authed.collectAsState()
    var items by remember { mutableStateOf<List<NotificationDto>>(emptyList()) }
    // While signed out no request is made, so items stays empty and the sign-in prompt is shown.
    LaunchedEffect(authed) {
        if (authed) runCatching {
            items = repo.api.notifications().notifications
            // Runs only after the list has been fetched and stored, since an exception in
            // notifications() ends the runCatching block before this call. A failed fetch
            // therefore never marks notices as read.
            repo.api.notificationsRead()
            // Re-reads the unread count, so Home's bell dot clears.
            repo.refresh()
        }
    }
    StageBackground(centerFraction = 0.1f) {
        LazyColumn(modifier = Modifier.statusBarsPadding(), contentPadding = PaddingValues(bottom = 60.dp)) {
            item { ScreenHeader("Notifications", null, onBack) }
            // The same empty check serves both states, and authed picks which message to show.
            if (items.isEmpty()) {
                item {
                    Text(
                        if (authed) "No notices. Daps, bangs and achievements show up here."
                        else "Sign in to receive notices.",
                        Modifier.padding(horizontal = 22.dp, vertical = 18.dp),
                        style = Type.body, color = Palette.muted,
                    )
                }
            } else {
                items(items.size) { i ->
                    val n = items[i]
                    Column(Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 9.dp)) {
                        Text(n.title, style = Type.bodyMedium, color = Palette.text)
                        Text(n.body.orEmpty(), style = Type.sub.copy(fontSize = 12.5.sp), color = Palette.dim, modifier = Modifier.padding(top = 2.dp))
                        Text(timeAgo(n.created_at), style = Type.sub.copy(fontSize = 11.sp), color = Palette.faint, modifier = Modifier.padding(top = 2.dp))
                    }
                }
            }
        }
    }
}

/**
 * Server rows carry ISO-8601 UTC times ("2026-04-12T18:03:11Z"); the first 19 characters are read
 * and passed to the epoch-millisecond version. Text that does not parse is shown as it came.
 */
fun timeAgo(iso: String): String {
    val fmt = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US)
    fmt.timeZone = TimeZone.getTimeZone("UTC")
    val ms = runCatching { fmt.parse(iso.take(19))?.time }.getOrNull() ?: return iso
    return timeAgo(ms)
}

/**
 * Converts an epoch-millisecond timestamp to a label by whole elapsed minutes, with each step
 * using integer division that rounds down.
 */
fun timeAgo(ts: Long): String {
    // Timestamps in the future give a negative minute count, which falls into the "just now"
    // branch.
    val m = (System.currentTimeMillis() - ts) / 60000
    return when {
        m < 1 -> "just now"
        // Under one hour the label shows raw minutes, so 45 minutes gives "45m ago".
        m < 60 -> "${m}m ago"
        // 125 minutes gives 125 / 60 = 2, shown as "2h ago".
        m < 24 * 60 -> "${m / 60}h ago"
        // Below seven days the label shows whole days, so 3000 minutes gives 3000 / 1440 = 2, "2d
        // ago". Anything older is shown as a month and day using US month names.
        m < 7 * 24 * 60 -> "${m / (24 * 60)}d ago"
        else -> SimpleDateFormat("MMM d", Locale.US).format(Date(ts))
    }
}
