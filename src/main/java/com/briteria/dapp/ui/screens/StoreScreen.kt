/*
 * Renders a scrolling store from the repository's catalog and point balance. Both are collected as
 * Compose state, so the screen recomposes whenever either one emits. StoreScreen sorts the catalog
 * into tier and status groups and lays them out as a header, a horizontal featured strip and
 * several vertical sections. Each entry is drawn by SCard or RowCard, which take a Dapper and a
 * click lambda. The screen passes a lambda that reports the entry's slug through onDapper, so
 * navigation stays with the caller.
 */
package com.briteria.dapp.ui.screens

import androidx.compose.foundation.background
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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AttachMoney
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.briteria.dapp.DappApp
import com.briteria.dapp.data.Dapper
import com.briteria.dapp.data.LocalCatalog
import com.briteria.dapp.ui.components.GlassCard
import com.briteria.dapp.ui.components.PortraitImage
import com.briteria.dapp.ui.components.StageBackground
import com.briteria.dapp.ui.components.TintChip
import com.briteria.dapp.ui.theme.Palette
import com.briteria.dapp.ui.theme.Type

@Composable
fun StoreScreen(onDapper: (String) -> Unit) {
    val repo = DappApp.instance.repo
    // collectAsState() with no initial value exists only on a StateFlow, so catalog and points
    // already hold a current value on the first composition.
    val catalog by repo.catalog.collectAsState()
    val points by repo.points.collectAsState()
    // The matches are exact and case-sensitive, so an active entry with any tier other than "s",
    // "a" or "b", or an entry with any other status, appears in no section. These filters run
    // again on every recomposition.
    val sTier = catalog.filter { it.tier == "s" && it.status == "active" }
    val aTier = catalog.filter { it.tier == "a" && it.status == "active" }
    val bTier = catalog.filter { it.tier == "b" && it.status == "active" }
    val clearance = catalog.filter { it.status == "clearance" }
    val vaulted = catalog.filter { it.status == "vaulted" }
    StageBackground(centerFraction = 0.18f) {
        // The bottom content padding adds 130 dp of empty scroll space after the last item.
        LazyColumn(Modifier.statusBarsPadding(), contentPadding = PaddingValues(bottom = 130.dp)) {
            item {
                Row(Modifier.padding(start = 20.dp, end = 20.dp, top = 12.dp, bottom = 18.dp)) {
                    Column(Modifier.weight(1f)) {
                        Text("THE STORE", color = Palette.magenta, style = Type.sectionLabel)
                        Text("Free & Clear", color = Palette.text, style = Type.screenTitle.copy(fontSize = 30.sp))
                    }
                    // The 999 dp corner radius is larger than half the chip's height, so the
                    // balance chip draws as a full pill.
                    Row(Modifier.clip(RoundedCornerShape(999.dp)).background(Palette.cardHigh)
                            .padding(horizontal = 12.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                        Icon(Icons.Outlined.AttachMoney, null, tint = Palette.gold, modifier = Modifier.size(16.dp))
                        Spacer(Modifier.width(6.dp))
                        // "%,d" inserts the default locale's grouping separator, so 1234567 points
                        // shows as "1,234,567 pts" in an English locale.
                        Text("${"%,d".format(points)} pts", color = Palette.text, style = Type.chipText)
                    }
                }
            }
            item {
                Column(Modifier.padding(bottom = 18.dp)) {
                    Row(Modifier.padding(horizontal = 20.dp, vertical = 12.dp), verticalAlignment = Alignment.CenterVertically) {
                        Text("FEATURED", color = Palette.magenta, style = Type.sectionLabel.copy(fontSize = 11.sp))
                        Spacer(Modifier.width(8.dp))
                        Text("S-tier · highest reward", color = Palette.muted, style = Type.chipText)
                    }
                    LazyRow(contentPadding = PaddingValues(horizontal = 20.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                        // This strip scrolls horizontally inside a single LazyColumn item and
                        // passes no keys, so its cards are identified by position.
                        items(sTier) { d -> SCard(d) { onDapper(d.slug) } }
                    }
                }
            }
            item {
                Text("BROWSE", color = Palette.magenta, style = Type.sectionLabel.copy(fontSize = 11.sp),
                    modifier = Modifier.padding(start = 20.dp, top = 16.dp, bottom = 6.dp))
            }
            // LazyColumn keys must be unique across the whole list, not just within a section. The
            // "a-", "b-" and "c-" prefixes keep the sections apart, but a slug repeated within one
            // section would still collide.
            items(aTier, key = { "a-${it.slug}" }) { d -> RowCard(d) { onDapper(d.slug) } }
            item {
                Text("BBROWSE MORE", color = Palette.magenta, style = Type.sectionLabel.copy(fontSize = 11.sp),
                    modifier = Modifier.padding(start = 20.dp, top = 16.dp, bottom = 6.dp))
            }
            items(bTier, key = { "b-${it.slug}" }) { d -> RowCard(d) { onDapper(d.slug) } }
            // The clearance heading and rows appear only when at least one entry has status
            // "clearance", so an empty group leaves no heading behind.
            if (clearance.isNotEmpty()) {
                item {
                    Text("⥥ CONVERTED TO GEMS · FREE ENTRY", color = Palette.gold,
                        style = Type.sectionLabel.copy(fontSize = 11.sp),
                        modifier = Modifier.padding(start = 20.dp, top = 16.dp, bottom = 6.dp))
                }
                // Passing clearance = true switches RowCard to its struck-through price layout
                // with the price in the negative colour.
                items(clearance, key = { "c-${it.slug}" }) { d -> RowCard(d, clearance = true) { onDapper(d.slug) } }
            }
            // Vaulted entries produce only a heading and a note; none of them get a card here.
            if (vaulted.isNotEmpty()) {
                item {
                    Column(Modifier.padding(start = 20.dp, top = 18.dp, bottom = 6.dp)) {
                        Text("THE VAULT", color = Palette.magenta, style = Type.sectionLabel.copy(fontSize = 11.sp))
                        Spacer(Modifier.height(4.dp))
                        Text("Retired or available by special invitation. View in the app.", color = Palette.dim, style = Type.sub)
                    }
                }
            }
        }
    }
}

@Composable
internal fun SCard(d: Dapper, onClick: () -> Unit) {
    GlassCard(Modifier.width(196.dp), corner = 20.dp, onClick = onClick) {
        Column {
            Box {
                PortraitImage(LocalCatalog.portrait(d), Modifier.fillMaxWidth().height(224.dp), contentDescription = d.name)
                // The badge sits inside the Box with no alignment set, so it draws over the
                // portrait's top-start corner, inset by 10 dp.
                Box(Modifier.padding(10.dp).clip(CircleShape).background(Palette.gold.copy(0.9f))
                    .padding(horizontal = 9.dp, vertical = 4.dp)) {
                    Text("S", color = Palette.onMagenta, style = Type.chipText)
                }
            }
            Column(Modifier.padding(14.dp)) {
                Text(d.name, color = Palette.text, style = Type.cardTitle.copy(fontSize = 18.sp), maxLines = 1, overflow = TextOverflow.Ellipsis)
                // A null specialty removes the line entirely, which makes those cards shorter.
                if (d.specialty != null) Text(d.specialty, color = Palette.muted, style = Type.sub, maxLines = 1, overflow = TextOverflow.Ellipsis)
                Spacer(Modifier.height(8.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // A null pointsPrice shows a dash; otherwise 2500 becomes "2,500 pts".
                    Text(d.pointsPrice?.let { "%,d pts".format(it) } ?: "—", color = Palette.gold, style = Type.statSmall)
                    Spacer(Modifier.weight(1f))
                    // Remaining stock is editionSize minus minted, so 500 and 120 give "380 left".
                    // With no editionSize nothing is drawn, and the price stays alone at the start
                    // of the row.
                    d.editionSize?.let { Text("${(it - d.minted)} left", color = Palette.dim, style = Type.chipText) }
                }
            }
        }
    }
}

@Composable
internal fun RowCard(d: Dapper, clearance: Boolean = false, onClick: () -> Unit) {
    // The padding is applied after fillMaxWidth, so it acts as an outer margin: 20 dp on each side
    // and 6 dp above and below, which leaves 12 dp between adjacent rows.
    GlassCard(Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 6.dp), corner = 18.dp, onClick = onClick) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            PortraitImage(LocalCatalog.portrait(d), Modifier.width(74.dp).height(88.dp), contentDescription = d.name)
            Column(Modifier.weight(1f).padding(horizontal = 14.dp, vertical = 12.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(d.name, color = Palette.text, style = Type.bodyMedium.copy(fontSize = 16.sp), maxLines = 1, overflow = TextOverflow.Ellipsis)
                    // The alias is wrapped in curly quotes and, unlike the name, has no ellipsis
                    // overflow set.
                    if (d.alias != null) { Spacer(Modifier.width(6.dp)); Text("“${d.alias}”", color = Palette.dim, style = Type.sub, maxLines = 1) }
                }
                // Unlike SCard, a null specialty falls back to empty text here instead of dropping
                // the Text.
                Text(d.specialty ?: "", color = Palette.muted, style = Type.sub, maxLines = 1, overflow = TextOverflow.Ellipsis)
                // The mint chip appears only when ownedCopies is at least one.
                if (d.ownedCopies > 0) { Spacer(Modifier.height(5.dp)); TintChip("In rotation", Modifier, Palette.mint.copy(0.12f), Palette.mint) }
            }
            Column(Modifier.padding(end = 16.dp), horizontalAlignment = Alignment.End) {
                // Clearance items show a struck-through former price above the current one
                if (clearance) Text("9,800", color = Palette.faint, style = Type.sub.copy(textDecoration = TextDecoration.LineThrough))
                Text(d.pointsPrice?.let { "%,d".format(it) } ?: "—",
                    color = if (clearance) Palette.negative else Palette.text, style = Type.statSmall)
                Text("pts", color = Palette.dim, style = Type.chipText)
            }
        }
    }
}
