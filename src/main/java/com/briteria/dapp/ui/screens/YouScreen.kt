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
import com.briteria.dapp.ui.components.Rule
import com.briteria.dapp.ui.components.StageBackground
import com.briteria.dapp.ui.components.StatCell
import com.briteria.dapp.ui.theme.Palette
import com.briteria.dapp.ui.theme.Type

import kotlinx.coroutines.launch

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
    val app  = DappApp.instance
    val repo = app.repo
    val scope = rememberCoroutineScope()
    // Each flow is collected separately, so a change to any one of them recomposes this screen
    // with that new value.
    val user   by repo.user.collectAsState()
    val authed by repo.authed.collectAsState()
    val points by repo.points.collectAsState()
    val streak by repo.streak.collectAsState()
    val served by repo.dapsServed.collectAsState()

    StageBackground(flip = 0.14f) {
        // The 130dp bottom padding lets the footer text scroll well above the bottom edge.
        LazyColumn(modifier = Modifier.statusBarsPadding(), contentPadding = PaddingValues(bottom = 130.dp)) {
            item {
                // The header acts as a sign-in target only while signed out. Once authed is true,
                // taps on it do nothing.
                Column(modifier = Modifier
                    .fillMaxWidth()
                    .clickable(enabled = !authed, onClick = onSignIn)
                    .padding(20.dp, 18.dp, 20.dp, 14.dp)
                ) {
                    Text("YOU", color = Palette.dim,
                         style = Type.sub.copy(fontSize = 12.sp, letterSpacing = 1.4.sp))
                    Spacer(Modifier.height(10.dp))
                    Box(modifier = Modifier.size(48.dp)
                        .background(Brush.linearGradient(listOf(Palette.accent.copy(0.5f), Palette.accentDark.copy(0.5f))),
                                    CircleShape)
                        .border(1.dp, Palette.accent.copy(0.5f), CircleShape),
                        contentAlignment = Alignment.Center) {
                        // The "P" fallback applies only when user or displayName is null. An empty
                        // name gives take(1) == "", so the avatar shows no letter.
                        Text(user?.displayName?.take(1) ?: "P", color = Palette.accent, fontWeight = FontWeight.Bold)
                    }
                    Spacer(Modifier.height(10.dp))
                    Text(user?.displayName ?: "Player", color = Palette.text,
                         style = Type.cardTitle.copy(fontSize = 20.sp, fontWeight = FontWeight.Black))
                    // The prefix is removed first so a stored handle is never shown with two @
                    // signs: "@ana" and "ana" both render as "@ana".
                    Text("@${user?.handle?.removePrefix("@") ?: "ho"}  ·  Doc Quest PoC",
                         color = Palette.dim, style = Type.sub.copy(fontSize = 12.sp))
                    Spacer(Modifier.height(10.dp))
                    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        StatCell(points.toString(), "SCORE", Palette.warn)
                        StatCell(streak.toString(), "STREAK", Palette.ok)
                        StatCell(served.toString(), "DAPS", Palette.accent)
                    }
                }
            }
            item {
                Column(modifier = Modifier.padding(horizontal = 20.dp, vertical = 12.dp)) {
                    Rule()
                    // The sync button shows only while signed out. It disappears as soon as
                    // repo.authed emits true.
                    if (!authed) {
                        Row(modifier = Modifier
                            .padding(top = 12.dp)
                            .fillMaxWidth()
                            .background(
                                Brush.linearGradient(listOf(Palette.accent, Palette.accentDark)),
                                RoundedCornerShape(6.dp)
                            )
                            .clickable {
                                // The launch runs in the composition's scope, so leaving the
                                // screen cancels a handshake still in flight. Each tap starts
                                // another handshake, and nothing here stops overlapping calls.
                                scope.launch {
                                    repo.handshake()
                                }
                            }
                            .padding(16.dp),
                            horizontalArrangement = Arrangement.Center) {
                            Text("Sync to Network", color = Palette.bg, fontWeight = FontWeight.Bold)
                        }
                    }
                    Spacer(Modifier.height(8.dp))
                    MenuRow(Icons.Outlined.History,              "Record Room",   "Service history",    onRecords)
                    MenuRow(Icons.Outlined.AccountBalanceWallet, "My Wings",       "Balance & ledger",  onWallet)
                    MenuRow(Icons.Outlined.ShowChart,            "Booth",          "Sell stamps",        onBooth)
                    MenuRow(Icons.Outlined.AutoAwesome,          "Cabinets",       "RoyaltyChain",       onRoyalty)
                    MenuRow(Icons.Outlined.Schedule,             "Auto-DAP",       "Set daily rounds",   onAutoDap)
                    MenuRow(Icons.Outlined.Settings,             "Settings",       "Account & data",     onSettings)
                    Spacer(Modifier.height(12.dp)); Rule()
                    Spacer(Modifier.height(10.dp))
                    Text("dApp PoC · Use Streamlines", color = Palette.dim.copy(0.7f),
                         style = Type.sub.copy(fontSize = 11.sp, fontFamily = androidx.compose.ui.text.font.FontFamily.Monospace))
                }
            }
        }
    }
}

/**
 * This draws one navigation row in which the whole width is the click target. The icon has no
 * content description, so accessibility reads only the title and subtitle.
 */
@Composable
private fun MenuRow(icon: ImageVector, title: String, sub: String, onClick: () -> Unit) {
    Row(modifier = Modifier
        .fillMaxWidth()
        .clickable(onClick = onClick)
        .padding(18.dp, 14.dp),
        verticalAlignment = Alignment.CenterVertically) {
        Icon(icon, null, tint = Palette.muted, modifier = Modifier.size(22.dp))
        // The text column takes all the width left over, which keeps the chevron pinned to the
        // right edge whatever the text length.
        Column(modifier = Modifier.weight(1f).padding(horizontal = 13.dp)) {
            Text(title, color = Palette.text,
                 style = Type.bodyMedium.copy(fontSize = 15.sp))
            Text(sub, color = Palette.dim,
                 style = Type.sub.copy(fontSize = 12.5.sp))
        }
        Text("›", color = Palette.dim, style = Type.cardTitle)
    }
}
