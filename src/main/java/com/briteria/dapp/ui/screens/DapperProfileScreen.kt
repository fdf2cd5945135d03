/*
 * Shows one Dapper's profile, looked up by slug in the repository's live catalog or else in the
 * bundled LocalCatalog, together with the user's rotation and points balance, which are collected
 * as Compose state so the screen recomposes whenever any of them changes. A scrolling column holds
 * the portrait header, blurb, spec card, status notes and action pills, and a fixed back button is
 * layered above it. Actions leave the screen in two ways: repo calls (equip, acquire, toast)
 * launched in a scope tied to this composition, and the onPreview and onBack callbacks. SpecRow
 * draws each label and value line of the spec card.
 */
package com.briteria.dapp.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.briteria.dapp.DappApp
import com.briteria.dapp.data.LocalCatalog
import com.briteria.dapp.ui.components.GhostPill
import com.briteria.dapp.ui.components.GlassCard
import com.briteria.dapp.ui.components.Hairline
import com.briteria.dapp.ui.components.MagentaPill
import com.briteria.dapp.ui.components.PortraitImage
import com.briteria.dapp.ui.components.TierChip
import com.briteria.dapp.ui.components.TintChip
import com.briteria.dapp.ui.theme.Palette
import com.briteria.dapp.ui.theme.Type
import kotlinx.coroutines.launch

/**
 * The Dapper profile: portrait header, spec card, and an action row that depends on
 * whether the Dapper is vaulted, already owned, or purchasable with points.
 */
@Composable
fun DapperProfileScreen(slug: String, onBack: () -> Unit, onPreview: (String) -> Unit) {
    val app = DappApp.instance
    val repo = app.repo
    val scope = rememberCoroutineScope()
    val catalog by repo.catalog.collectAsState()
    val rotation by repo.rotation.collectAsState()
    val points by repo.points.collectAsState()
    // The repo catalog is tried first and LocalCatalog.bySlug second. If neither has the slug, the
    // function returns before drawing anything, so not even the back button appears.
    val dapper = (catalog.firstOrNull { it.slug == slug } ?: LocalCatalog.bySlug[slug]) ?: return
    // A non-null value means the user holds a copy in rotation. If several entries share the slug,
    // the first one wins.
    val mine = rotation.firstOrNull { it.dapper.slug == slug }
    // Any status other than these two exact strings leaves both flags false, so the owned and
    // purchase paths apply.
    val vaulted = dapper.status == "vaulted"
    val clearance = dapper.status == "clearance"

    // Children of the Box stack in order. The back button is declared after the scroll column, so
    // it stays on top and does not scroll.
    Box(Modifier.fillMaxSize().background(Palette.stage)) {
        Column(Modifier.verticalScroll(rememberScrollState())) {
            Box(Modifier.fillMaxWidth().height(430.dp)) {
                PortraitImage(LocalCatalog.portrait(dapper), Modifier.fillMaxSize(), dapper.name, true)
                // The overlay is tinted at the top, clear by 45% of the height, and equal to
                // Palette.stage at the bottom edge, so the portrait blends into the page.
                Box(
                    Modifier.fillMaxSize().background(
                        Brush.verticalGradient(
                            0f to Color(0x66060D16), 0.45f to Color.Transparent, 1f to Palette.stage
                        )
                    )
                )
                // This block is drawn after the gradient and pinned to the bottom-start, so the
                // name sits over the darkest band.
                Column(Modifier.align(Alignment.BottomStart).padding(horizontal = 22.dp)) {
                    Text(
                        dapper.name,
                        style = Type.marquee.copy(fontSize = 40.sp, lineHeight = 40.sp),
                        color = Palette.text
                    )
                    dapper.alias?.let {
                        Text("“$it”", style = Type.pull.copy(fontSize = 20.sp), color = Palette.magentaBright)
                    }
                    Spacer(Modifier.height(10.dp))
                    Row(horizontalArrangement = Arrangement.spacedBy(7.dp)) {
                        TierChip(dapper.tier)
                        // A chip appears only for fields that are set, so the row may hold the
                        // tier chip alone.
                        if (dapper.city != null) TintChip(dapper.city)
                        if (dapper.occupation != null) TintChip(dapper.occupation)
                    }
                }
            }

            Column(Modifier.padding(horizontal = 22.dp)) {
                Spacer(Modifier.height(18.dp))
                dapper.blurb?.let {
                    Text(it, style = Type.body.copy(fontSize = 16.sp, lineHeight = 24.sp), color = Palette.muted)
                }
                Spacer(Modifier.height(20.dp))

                GlassCard(Modifier.fillMaxWidth(), corner = 20.dp) {
                    Column(Modifier.padding(horizontal = 18.dp)) {
                        SpecRow("Specialty", dapper.specialty ?: "—")
                        Hairline()
                        // A responseSecs of 4 shows "4 sec". A null value shows the dash.
                        SpecRow("Response", dapper.responseSecs?.let { "$it sec" } ?: "—")
                        Hairline()
                        SpecRow("Energy", dapper.energy ?: "—")
                        // This row appears only when editionSize is set. Vaulted Dappers ignore
                        // the counts and show fixed text; otherwise minted 12 and size 50 read "12
                        // of 50 minted".
                        if (dapper.editionSize != null) {
                            Hairline()
                            SpecRow(
                                "Edition",
                                if (vaulted) "1 of 1 · vaulted" else "${dapper.minted} of ${dapper.editionSize} minted"
                            )
                        }
                        if (mine != null) {
                            Hairline()
                            // A null acquiredVia is shown as "start".
                            SpecRow("Your copy", "№ ${mine.serial} · via ${mine.acquiredVia ?: "start"}")
                        }
                    }
                }

                // The three notes are checked independently, so one Dapper can show more than one
                // of them.
                if (clearance) {
                    Spacer(Modifier.height(14.dp))
                    Text(
                        "Previously 9,800. Circumstances from March remain under review.",
                        style = Type.pull.copy(fontSize = 17.sp),
                        color = Palette.dim,
                    )
                }
                if (dapper.tier == "standard") {
                    Spacer(Modifier.height(14.dp))
                    Text(
                        "Included with Free. Selection is subject to availability.",
                        style = Type.pull.copy(fontSize = 17.sp),
                        color = Palette.dim,
                    )
                }
                if (vaulted) {
                    Spacer(Modifier.height(14.dp))
                    Text(
                        "The vault does not open because you asked. The vault opens when it agrees.",
                        style = Type.pull.copy(fontSize = 17.sp),
                        color = Palette.orchid.copy(alpha = 0.8f),
                    )
                }

                Spacer(Modifier.height(22.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    // This first slot is empty for vaulted Dappers. The second pill is then the
                    // only weighted child and takes the whole row.
                    when {
                        vaulted -> {}
                        // Preview is offered only when LocalCatalog reports the slug as playable.
                        // Otherwise the pill only shows a toast.
                        LocalCatalog.playable(dapper.slug) ->
                            GhostPill("Preview", Modifier.weight(1f)) { onPreview(dapper.slug) }
                        else -> GhostPill("Footage sealed", Modifier.weight(1f)) {
                            repo.toast("The footage ships in an update. The serial is yours today.")
                        }
                    }
                    when {
                        vaulted -> GhostPill(
                            "Petition the vault",
                            Modifier.weight(1.4f),
                        ) { repo.toast("Noted. The vault has noted many things.") }
                        mine != null -> MagentaPill(
                            if (mine.equipped) "On deck now" else "Put on deck",
                            Modifier.weight(1.4f),
                            enabled = !mine.equipped,
                        ) { scope.launch { repo.equip(mine) } }
                        dapper.pointsPrice != null -> {
                            val price = dapper.pointsPrice
                            MagentaPill(
                                "Add · %,d pts".format(price),
                                Modifier.weight(1.4f),
                                enabled = points >= price,
                            ) {
                                // This coroutine belongs to rememberCoroutineScope, so it is
                                // cancelled if the screen leaves composition. Whatever message
                                // acquire returns becomes the toast text.
                                scope.launch {
                                    app.haptics.tick()
                                    repo.toast(repo.acquire(dapper))
                                }
                            }
                        }
                        else -> GhostPill("Not for sale", Modifier.weight(1.4f)) {}
                    }
                }
                // This repeats the condition under which the buy pill is shown but disabled, so
                // the hint appears only then. With a price of 1,200 and 900 points it reads
                // "You're 300 short."; %,d groups thousands.
                if (!vaulted && mine == null && dapper.pointsPrice != null && points < dapper.pointsPrice) {
                    Spacer(Modifier.height(10.dp))
                    Text(
                        "You're %,d short. Drops are free.".format(dapper.pointsPrice - points),
                        modifier = Modifier.align(Alignment.CenterHorizontally),
                        style = Type.sub,
                        color = Palette.dim,
                    )
                }
                Spacer(Modifier.height(40.dp))
                // An empty Spacer with navigationBarsPadding is as tall as the navigation bar
                // inset, so the last content scrolls clear of it.
                Spacer(Modifier.navigationBarsPadding())
            }
        }

        // statusBarsPadding keeps the button below the status bar, and the clip comes before
        // background and clickable so both the fill and the touch ripple stay circular.
        Box(
            Modifier.statusBarsPadding().padding(14.dp).size(40.dp).clip(CircleShape)
                .background(Color(0x99111F32)).clickable(onClick = onBack),
            contentAlignment = Alignment.Center,
        ) {
            Icon(Icons.AutoMirrored.Outlined.ArrowBack, "Back", Modifier.size(20.dp), tint = Palette.text)
        }
    }
}

/**
 * The weighted Spacer takes all the free width, pushing the value to the right edge while the
 * label stays on the left.
 */
@Composable
private fun SpecRow(label: String, value: String) {
    Row(Modifier.fillMaxWidth().padding(vertical = 13.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(label, style = Type.sub, color = Palette.dim)
        Spacer(Modifier.weight(1f))
        Text(value, style = Type.bodyMedium, color = Palette.text)
    }
}
