/*
 * Adds one lazy-list item that shows a card of six navigation rows, each handing its tap to a
 * callback from the caller, and below it a sign-out link that appears only while the authed state
 * is true. The sign-out tap starts repo.signOut in the caller's coroutine scope, so that work runs
 * outside the click handler. Because authed.value is read inside the item, the item recomposes
 * whenever that value changes.
 */
package com.briteria.dapp.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ReceiptLong
import androidx.compose.material.icons.outlined.BarChart
import androidx.compose.material.icons.outlined.GraphicEq
import androidx.compose.material.icons.outlined.Mic
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material.icons.outlined.WorkspacePremium
import androidx.compose.material3.Text
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.briteria.dapp.data.Repo
import com.briteria.dapp.ui.components.GlassCard
import com.briteria.dapp.ui.components.Hairline
import com.briteria.dapp.ui.components.SectionLabel
import com.briteria.dapp.ui.theme.Palette
import com.briteria.dapp.ui.theme.Type

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// ── The office: records, wallet, the working surfaces, settings, and sign-out when authed ────────────────

internal fun LazyListScope.OfficeItem(
    scope: CoroutineScope, repo: Repo,
    onRecords: () -> Unit, onWallet: () -> Unit, onBooth: () -> Unit,
    onRoyalty: () -> Unit, onAutoDap: () -> Unit, onSettings: () -> Unit,
    authed: State<Boolean>,
) = item {
    // The 20dp horizontal padding applies to the section label, the card and the sign-out link
    // alike, so all three line up on the same edges.
    Column(Modifier.padding(horizontal = 20.dp)) {
        Spacer(Modifier.height(26.dp))
        SectionLabel("The office")
        Spacer(Modifier.height(12.dp))
        GlassCard(Modifier.fillMaxWidth(), corner = 20.dp) {
            Column {
                MenuRow(Icons.Outlined.BarChart, "Records", "Daps served, the bomb log, standing.", onRecords)
                // Each divider is inset 18dp so it stops short of the card's rounded edges; one
                // sits between each pair of rows, five in all.
                Hairline(Modifier.padding(horizontal = 18.dp))
                MenuRow(Icons.AutoMirrored.Outlined.ReceiptLong, "Wallet", "Every point, accounted for.", onWallet)
                Hairline(Modifier.padding(horizontal = 18.dp))
                MenuRow(Icons.Outlined.Mic, "The Booth", "Record daps of your own.", onBooth)
                Hairline(Modifier.padding(horizontal = 18.dp))
                MenuRow(Icons.Outlined.WorkspacePremium, "Royalty statement", "The week, in writing.", onRoyalty)
                Hairline(Modifier.padding(horizontal = 18.dp))
                MenuRow(Icons.Outlined.GraphicEq, "Auto Dap", "The laugh model and its manners.", onAutoDap)
                Hairline(Modifier.padding(horizontal = 18.dp))
                MenuRow(Icons.Outlined.Settings, "Settings", "Haptics, silence, the exits.", onSettings)
            }
        }
        // Reading the State here subscribes this item to it, so the link shows or hides without
        // the caller rebuilding the list.
        if (authed.value) {
            Spacer(Modifier.height(18.dp))
            // Clip comes before clickable so the press ripple takes the pill shape. Padding comes
            // after clickable, so the padded area around the text also takes the tap.
            Text(
                text = "Sign out",
                modifier = Modifier
                    .clip(CircleShape)
                    .clickable { scope.launch { repo.signOut() } }
                    .padding(horizontal = 12.dp, vertical = 8.dp),
                color = Palette.negative,
                style = Type.label.copy(fontSize = 14.sp)
            )
        }
    }
}
