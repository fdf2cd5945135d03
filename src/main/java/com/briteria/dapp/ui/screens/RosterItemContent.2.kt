package com.briteria.dapp.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.briteria.dapp.DappApp
import com.briteria.dapp.data.DropResultDto
import com.briteria.dapp.data.DropStatusDto
import com.briteria.dapp.data.Repo
import com.briteria.dapp.ui.components.CtaButton
import com.briteria.dapp.ui.components.GlassCard
import com.briteria.dapp.ui.components.GoldCta
import com.briteria.dapp.ui.components.SectionLabel
import com.briteria.dapp.ui.components.Symbols
import com.briteria.dapp.ui.components.WeeklyBoxIllustration
import com.briteria.dapp.ui.theme.Palette
import com.briteria.dapp.ui.theme.Type
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Renders one roster item from the passed-in states and recomposes when they change; the crack
 * action runs on the given scope so it outlives the tap.
 */
@Composable
internal fun LazyItemScope.RosterItemContent(
    scope: CoroutineScope,
    repo: Repo,
    app: DappApp,
    points: State<Long>,
    status: State<DropStatusDto>,
    cracking: MutableState<Boolean>,
    reveal: MutableState<DropResultDto?>,
    pulls: State<List<DropResultDto>>,
) {
    Column(Modifier.padding(horizontal = 20.dp)) {
        Spacer(Modifier.height(20.dp))
        SectionLabel("The weekly box")
        Spacer(Modifier.height(12.dp))

        GlassCard(Modifier.fillMaxWidth(), corner = 24.dp) {
            Column(Modifier.padding(8.dp)) {
                // Read status once so week, window, tiers and the button branch all come from the
                // same snapshot.
                val st = status.value
                val week = st.week
                // A blank window label shows an em dash instead of an empty line.
                val window = st.windowLabel.ifBlank { "—" }
                val windowStyle = Type.bodyMedium.copy(
                    color = Palette.muted,
                    fontSize = 13.sp,
                    lineHeight = 19.sp,
                )
                Text(week, style = Type.display, color = Palette.text)
                Text(
                    window,
                    style = windowStyle,
                )
                Spacer(Modifier.height(16.dp))
                WeeklyBoxIllustration(night = app.nightBoost, modifier = Modifier.height(152.dp),)
                Spacer(Modifier.height(8.dp))
                val tierStyle = Type.sub.copy(
                    color = Palette.chip,
                    fontSize = 12.sp,
                    lineHeight = 16.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                // Tiers are joined with a spaced middle dot, e.g. ["Gold", "Silver"] gives "Gold
                // ·  Silver"; an empty list shows empty text.
                Text(
                    st.tiers.joinToString("  ·  "),
                    style = tierStyle,
                )
                Spacer(Modifier.height(16.dp))

                // Branch order matters: eligibility wins over any reason, and every reason other
                // than "not_verified" falls through to the availability text.
                if (st.eligible) {
                    GoldCta(
                        text = "Crack the box",
                        loading = cracking.value,
                        enabled = true,
                        icon = Symbols.Icons.Auto_awesome,
                        onClick = {
                            if (!cracking.value) scope.launch {
                                cracking.value = true
                                // Only a non-null result replaces the reveal; a null result leaves
                                // the previous reveal in place.
                                repo.crack()?.let { reveal.value = it }
                                // Cleared only after crack returns, which keeps the button in its
                                // loading state for the whole call.
                                cracking.value = false
                            }
                        },
                    )
                } else if (st.reason == "not_verified") {
                    Text(
                        "Verify your identity to claim",
                        style = Type.sub.copy(fontSize = 13.sp),
                        color = Color(0xFFFFB4AB),
                        textAlign = TextAlign.Center,
                        modifier = Modifier.fillMaxWidth(),
                    )
                    Spacer(Modifier.height(10.dp))
                    CtaButton("Verify", highlight = true) { app.goVerify() }
                } else {
                    // A blank availableIn means the box was already taken this week; otherwise
                    // "3d" becomes "Available in 3d".
                    val available = run {
                        st.availableIn
                            .takeIf { it.isNotBlank() }
                            ?.let { "Available in $it" }
                            ?: "Already cracked this week"
                    }
                    Text(
                        available,
                        style = Type.sub.copy(fontSize = 13.sp),
                        color = Palette.muted,
                        textAlign = TextAlign.Center,
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
            }
        }
        Spacer(Modifier.height(18.dp))
        GlassCard(Modifier.fillMaxWidth(), corner = 20.dp) {
            Text(
                "✦  Orchid Night is the secret prestige tier — 1 in 1,000 and never on the box. " +
                        "(It only appears when a year-3 account is allowed to join the lucky draw — " +
                        "and so far, none are… give it time.)",
                style = Type.pull,
                color = Palette.muted,
                modifier = Modifier.padding(16.dp),
            )
        }

        // With no pulls, the whole section is skipped, including its label and spacers.
        if (pulls.value.isNotEmpty()) {
            Spacer(Modifier.height(24.dp))
            SectionLabel("Last pulls")
            Spacer(Modifier.height(12.dp))
            pulls.value.forEach { p ->
                Row(
                    Modifier.fillMaxWidth().padding(vertical = 7.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The dot uses the same tier colour as the label at the end of the row.
                    Box(Modifier.size(9.dp).clip(CircleShape).background(Palette.tierColor(p.tier)))
                    Spacer(Modifier.width(11.dp))
                    Text(p.dapper.name, style = Type.bodyMedium, color = Palette.text)
                    Spacer(Modifier.width(8.dp))
                    Text("№ ${p.serial}", style = Type.sub, color = Palette.dim)
                    // The weighted spacer takes the leftover width, pushing the tier label to the
                    // right edge.
                    Spacer(Modifier.weight(1f))
                    Text(
                        Palette.tierLabel(p.tier),
                        style = Type.chipText,
                        color = Palette.tierColor(p.tier)
                    )
                }
            }
        }

        Spacer(Modifier.height(24.dp))
        Text(
            "The orchid rolls with everyone else. The vault simply declines.",
            style = Type.pull.copy(fontSize = 16.sp),
            color = Palette.muted
        )
    }
}
