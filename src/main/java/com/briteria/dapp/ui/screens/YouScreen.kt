/*
 * Builds the account screen. It reads the app-wide repository and turns its user, auth, points,
 * streak and served flows into Compose state, then lays out one scrolling column over a staged
 * background. The screen does no navigation itself: each destination is a caller-supplied callback
 * passed down to the row builders. MenuRow is the shared row layout of icon, title with subtitle,
 * and chevron, and the whole row is tappable.
 */
package com.briteria.dapp.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AccountBalanceWallet
import androidx.compose.material.icons.outlined.AutoAwesome
import androidx.compose.material.icons.outlined.History
import androidx.compose.material.icons.outlined.Schedule
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material.icons.outlined.ShowChart
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.briteria.dapp.DappApp
import com.briteria.dapp.ui.components.StageBackground
import com.briteria.dapp.ui.theme.Palette
import com.briteria.dapp.ui.theme.Type

import kotlinx.coroutines.launch

/**
 * Every on* lambda is only passed through to a row, so this composable keeps no navigation state
 * of its own.
 */
@Composable
fun YouScreen(
    onSignIn: () -> Unit,
    onRecords: () -> Unit,
    onWallet: () -> Unit,
    onBooth: () -> Unit,
    onRoyalty: () -> Unit,
    onAutoDap: () -> Unit,
    onSettings: () -> Unit
) {
    // The repository comes from the application-wide instance rather than from a parameter, so
    // every call shares the same flows.
    val app  = DappApp.instance
    val repo = app.repo
    // This scope is tied to this composition, so work launched with it by the office rows is
    // cancelled when YouScreen leaves the screen.
    val scope = rememberCoroutineScope()
    // Each flow is collected separately and handed down as State, so a change to any one of them
    // recomposes only the items that read it.
    val user   = repo.user.collectAsState()
    val authed = repo.authed.collectAsState()
    val points = repo.points.collectAsState()
    val streak = repo.streak.collectAsState()
    val served = repo.dapsServed.collectAsState()

    StageBackground(centerFraction = 0.14f) {
        // The 130dp bottom padding lets the last rows scroll well above the bottom edge.
        LazyColumn(modifier = Modifier.statusBarsPadding(), contentPadding = PaddingValues(bottom = 130.dp)) {
            // Header: handle, sync status, stat chips and, while signed out, the sign-in card.
            item { YouScreenItemContent(user, authed, points, streak, served, onSignIn) }
            // The office: records, wallet, booth, royalty, auto dap, settings; sign-out when authed.
            OfficeItem(scope, repo, onRecords, onWallet, onBooth, onRoyalty, onAutoDap, onSettings, authed)
        }
    }
}

@Composable
internal fun MenuRow(icon: ImageVector, title: String, sub: String, onClick: () -> Unit) {
    // clickable comes before padding, so the tap target and ripple cover the padded area and not
    // just the content inside it.
    Row(modifier = Modifier
        .fillMaxWidth()
        .clickable(onClick = onClick)
        .padding(18.dp, 14.dp),
        verticalAlignment = Alignment.CenterVertically) {
        // The content description is null because the title text beside the icon already names the
        // row.
        Icon(icon, null, tint = Palette.muted, modifier = Modifier.size(22.dp))
        // weight(1f) gives the text column all the leftover width, which keeps the chevron pinned
        // to the right edge however long the title is.
        Column(modifier = Modifier.weight(1f).padding(horizontal = 13.dp)) {
            // copy overrides only the font size and keeps the rest of the theme style.
            Text(title, color = Palette.text,
                 style = Type.bodyMedium.copy(fontSize = 15.sp))
            Text(sub, color = Palette.dim,
                 style = Type.sub.copy(fontSize = 12.5.sp))
        }
        Text("›", color = Palette.dim, style = Type.cardTitle)
    }
}
