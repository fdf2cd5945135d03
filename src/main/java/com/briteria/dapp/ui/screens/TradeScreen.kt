/*
 * Renders a trading market in Compose: a banner, then either a sign-in prompt or the live listings
 * pulled from the repository, followed by fixed house rows. TradeScreen watches the repository's
 * authed flow and loads the market into local state once it is true, and ListingRow draws both
 * live and house entries. Buying takes two taps: armedBuy holds the id awaiting confirmation, and
 * a confirmed buy calls buyListing and then refetches the whole list. Navigation leaves through
 * onSignIn and onDapper, which gets either a listing slug or the string "create".
 */
package com.briteria.dapp.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.briteria.dapp.DappApp
import com.briteria.dapp.data.ListingDto
import com.briteria.dapp.data.LocalCatalog
import com.briteria.dapp.ui.components.GlassCard
import com.briteria.dapp.ui.components.PortraitImage
import com.briteria.dapp.ui.components.GhostPill
import com.briteria.dapp.ui.components.MagentaPill
import com.briteria.dapp.ui.components.StageBackground
import com.briteria.dapp.ui.components.TintChip
import com.briteria.dapp.ui.theme.Palette
import com.briteria.dapp.ui.theme.Type

import kotlinx.coroutines.launch

@Composable
fun TradeScreen(onSignIn: () -> Unit, onDapper: (String) -> Unit) {
    val repo = DappApp.instance.repo
    // This scope is tied to the composition and runs the buy-and-refetch coroutines started from
    // tap handlers.
    val scope = rememberCoroutineScope()
    // Reading authed as state recomposes the screen and restarts the keyed LaunchedEffect below
    // whenever sign-in status flips.
    val authed by repo.authed.collectAsState()

    // Held with remember, so these survive recomposition but reset when the screen leaves the
    // composition.
    var listings by remember { mutableStateOf<List<ListingDto>>(emptyList()) }
    // Separates "not fetched yet" from "fetched and empty", so the empty-market message does not
    // flash before the first response.
    var loaded by remember { mutableStateOf(false) }
    // Only one listing can be armed at a time, because this is a single id; null means nothing is
    // armed.
    var armedBuy by remember { mutableStateOf<String?>(null) }

    // Load the market once signed in; a failed request still ends the loading state.
    LaunchedEffect(authed) {
        // Nothing is fetched while signed out, and the signed-out branch below does not read
        // listings.
        if (!authed) return@LaunchedEffect
        // Any exception is swallowed, and listings keep their previous value, which is empty on
        // the first load.
        runCatching { listings = repo.api.market().listings }
        // Set outside runCatching, so a failed fetch still shows "No live listings yet".
        loaded = true
    }

    // Fixed banner text, not taken from market data.
    val grailLine = "Patrice O'Neal · 1 of 1 · vaulted"

    StageBackground(centerFraction = 0.20f) {
        LazyColumn(Modifier.statusBarsPadding(), contentPadding = PaddingValues(bottom = 130.dp)) {
            item {
                // clip comes before background so the gradient follows the rounded corners, and
                // the trailing padding insets the content inside the border.
                Row(
                    Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 12.dp).clip(RoundedCornerShape(16.dp))
                        .background(
                            Brush.horizontalGradient(
                                listOf(Palette.magenta.copy(alpha = 0.15f), Palette.gold.copy(alpha = 0.10f))
                            )
                        )
                        .border(1.dp, Palette.magenta.copy(alpha = 0.28f), RoundedCornerShape(16.dp))
                        .padding(horizontal = 14.dp, vertical = 12.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text("🃏", fontSize = 18f.sp)
                    Spacer(Modifier.width(8.dp))
                    // The weight takes the remaining width and pushes "Attend →" to the end. That
                    // label has no click handler.
                    Text(grailLine, style = Type.bodyMedium.copy(fontSize = 14.5f.sp), color = Palette.text, modifier = Modifier.weight(1f))
                    Text("Attend →", style = Type.label, color = Palette.magentaBright)
                }
            }

            if (!authed) {
                item {
                    Column(Modifier.padding(horizontal = 20.dp, vertical = 30.dp)) {
                        Text("Sign in to trade", style = Type.screenTitle, color = Palette.text)
                        Spacer(Modifier.height(6.dp))
                        Text("Create a free On-Chain Wallet in one tap, or import an existing Dapper wallet. It's used for gas-free listings and purchases.", style = Type.sub, color = Palette.muted)
                        Spacer(Modifier.height(14.dp))
                        // Shares the callback that row taps use for slugs, so the receiver must
                        // tell "create" apart from a real slug.
                        MagentaPill("Create wallet instantly", onClick = { onDapper("create") })
                        Spacer(Modifier.height(8.dp))
                        GhostPill("I have an account", onClick = onSignIn)
                    }
                }
            } else {
                // Shown only after a load attempt has finished. While the first request is in
                // flight, nothing appears between the banner and the house rows.
                if (listings.isEmpty() && loaded) item {
                    Column(Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 22.dp)) {
                        Text("No live listings yet", style = Type.bodyMedium.copy(fontSize = 14.5f.sp), color = Palette.text)
                        Spacer(Modifier.height(4.dp))
                        Text("Be first to list a card from your vault to open this market.", style = Type.sub)
                    }
                }
                // Keys use listing ids, so per-item state follows a listing across refetches.
                // LazyColumn rejects duplicate keys, so the ids must be unique.
                items(listings.size, key = { listings[it].id }) { index ->
                    val l = listings[index]
                    // A first tap arms the purchase, a second tap on the same listing confirms it.
                    val armed = armedBuy == l.id
                    // The seller falls back to seller_id when no handle is set. The armed flag
                    // goes in as mine, which turns the action label red.
                    ListingRow(
                        name = l.name,
                        subtitle = "",
                        tier = l.tier,
                        serial = l.serial,
                        seller = l.seller_handle ?: l.seller_id,
                        price = l.points_price,
                        trend = l.trend_pct,
                        mine = armed,
                        dim = false,
                        portraitSlug = l.slug,
                        imageKey = l.image,
                        onClick = { onDapper(l.slug) },
                        onAction = {
                            if (armed) {
                                // Disarmed before the request, so the label returns to "Buy" at
                                // once. The refetch sits in the same runCatching after buyListing,
                                // so it runs only if the purchase call does not throw, and
                                // failures are dropped silently.
                                armedBuy = null
                                scope.launch {
                                    runCatching {
                                        repo.api.buyListing(l.id)
                                        listings = repo.api.market().listings
                                    }
                                }
                            } else {
                                // Arming a different listing replaces the stored id, which disarms
                                // the one armed before.
                                armedBuy = l.id
                            }
                        },
                        actionLabel = if (armed) "Confirm" else "Buy"
                    )
                }
                // House rows come after the live listings in one lazy item and are drawn whenever
                // the user is signed in, whether or not the market is empty.
                item {
                    Column {
                        // Each pair gives its slug as both the display name and the portrait slug.
                        // onAction is null, so no buy label is drawn, and dim mutes the name
                        // colour.
                        houseRows().forEach { (slug, price) ->
                            ListingRow(
                                name = slug,
                                subtitle = "",
                                tier = "grail",
                                serial = null,
                                seller = "The house",
                                price = price,
                                trend = null,
                                mine = false,
                                dim = true,
                                portraitSlug = slug,
                                imageKey = null,
                                onClick = {},
                                onAction = null
                            )
                        }
                        Text(
                            "Demo: fixed prices and a small spread. There are no leverage, borrowing, or cash-out options.",
                            style = Type.sub,
                            color = Palette.dim,
                            modifier = Modifier.padding(14.dp)
                        )
                    }
                }
            }
        }
    }
}

/**
 * Fixed slug-to-price pairs, priced in the same points unit that the rows show.
 */
private fun houseRows(): List<Pair<String, Long>> = listOf(
    "marcus-hale" to 700L,
    "jonah-pike" to 2400L,
    "lena-frost" to 2550L,
    "owen-tate-vale" to 8800L,
)

/**
 * The whole card sends taps to onClick. The optional action label carries its own clickable with
 * onAction.
 */
@Composable
private fun ListingRow(
    name: String,
    subtitle: String,
    tier: String,
    serial: Long?,
    seller: String,
    price: Long,
    trend: Double?,
    mine: Boolean,
    dim: Boolean,
    portraitSlug: String,
    imageKey: String?,
    onClick: () -> Unit,
    onAction: (() -> Unit)?,
    actionLabel: String = "Buy"
) {
    GlassCard(
        Modifier.fillMaxWidth().padding(vertical = 6.dp),
        18.dp,
        onClick = onClick
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The portrait is resolved from the slug, the display name and the optional image key
            // together.
            PortraitImage(
                portrait = LocalCatalog.portrait(portraitSlug, name, imageKey),
                modifier = Modifier.width(64.dp).height(80.dp),
                contentDescription = name
            )
            Column(Modifier.weight(1f).padding(horizontal = 12.dp, vertical = 10.dp)) {
                Text(name, style = Type.bodyMedium.copy(fontSize = 15.5.sp), color = if (dim) Palette.muted else Palette.text, maxLines = 1, overflow = TextOverflow.Ellipsis)
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text(Palette.tierLabel(tier), style = Type.chipText, color = Palette.tierColor(tier))
                    if (serial != null) Text("№ $serial", style = Type.chipText, color = Palette.dim)
                    Text("@$seller", style = Type.chipText, color = Palette.muted, maxLines = 1)
                }
                if (trend != null) {
                    Spacer(Modifier.height(4.dp))
                    // Zero counts as up. For example, 0.0 gives "+0.0% 7d" in mint and 2.0 gives
                    // "+2.0% 7d". For -3.5 no plus is added; the minus comes from the number
                    // itself, giving "-3.5% 7d" in the negative colour.
                    val up = trend >= 0
                    TintChip("${if (up) "+" else ""}$trend% 7d", fg = if (up) Palette.mint else Palette.negative, bg = (if (up) Palette.mint else Palette.negative).copy(alpha = 0.12f))
                }
            }
            Column(horizontalAlignment = Alignment.End, modifier = Modifier.padding(end = 14.dp)) {
                // "%,d" groups thousands with the default locale's separator. For example, 8800
                // becomes "8,800" under an English locale.
                Text("%,d".format(price), style = Type.statSmall, color = Palette.text)
                Text("pts", style = Type.chipText, color = Palette.dim)
                // House rows pass a null onAction, so they never show an action label.
                if (onAction != null) {
                    Spacer(Modifier.height(6.dp))
                    // clip comes before clickable so the ripple stays inside the circle, and the
                    // padding after clickable widens the touch area around the text.
                    Text(
                        actionLabel,
                        style = Type.label.copy(fontSize = 13.sp),
                        color = if (mine) Palette.negative else Palette.magentaBright,
                        modifier = Modifier.clip(CircleShape).clickable(onClick = onAction).padding(horizontal = 8.dp, vertical = 4.dp)
                    )
                }
            }
        }
    }
}
