/*
 * Shows a weekly statement built from the app repository's bomb log, points ledger and streak.
 * Each recomposition collects the three flows, keeps only entries from the seven days before now,
 * and derives counts, a points total, the busiest weekday and the most frequent name. The figures
 * go into hairline-separated StatementRow lines inside a GlassCard. A closing message is then
 * chosen by how many bombs fall in that window.
 */
package com.briteria.dapp.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.briteria.dapp.DappApp
import com.briteria.dapp.ui.components.GlassCard
import com.briteria.dapp.ui.components.Hairline
import com.briteria.dapp.ui.components.SectionLabel
import com.briteria.dapp.ui.components.StageBackground
import com.briteria.dapp.ui.theme.Palette
import com.briteria.dapp.ui.theme.Type
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The Royalty Statement: "Royalty statement" / "For the week of APR 12 – APR 18".
 * Aggregates the current week from the local bomb log and points ledger.
 */
@Composable
fun RoyaltyScreen(onBack: () -> Unit) {
    // Collecting these flows as state recomposes the screen whenever the bomb log, ledger or
    // streak changes.
    val repo = DappApp.instance.repo
    val bombs by repo.bombLog.collectAsState()
    val ledger by repo.ledger.collectAsState()
    val streak by repo.streak.collectAsState()

    // This is a rolling window of 7 × 24 hours back from the current time, not a calendar week. It
    // is recomputed on every recomposition because nothing is remembered.
    val weekStart = System.currentTimeMillis() - 7L * 24 * 60 * 60 * 1000
    val weekBombs = bombs.filter { it.ts >= weekStart }
    // Only entries whose source is exactly "auto" are counted, so any other source value is left
    // out of this figure.
    val autoCount = weekBombs.count { it.source == "auto" }
    // This sums signed deltas, so the total can be zero or negative. An empty ledger gives 0.
    val pointsEarned = ledger.filter { it.ts >= weekStart }.sumOf { it.delta }
    // Bombs are grouped by US-English weekday name. On a tie, maxByOrNull keeps the first group
    // reached, which is the weekday seen first in the log. The value is null when the week has no
    // bombs.
    val busiestDay = weekBombs.groupBy { SimpleDateFormat("EEEE", Locale.US).format(Date(it.ts)) }
        .maxByOrNull { it.value.size }?.key
    // Ties go to the name that appears first in the filtered log. The value is null when there are
    // no bombs.
    val topDapper = weekBombs.groupBy { it.name }.maxByOrNull { it.value.size }?.key

    val df = SimpleDateFormat("MMM d", Locale.US)
    // The range runs from the window start to today, for example "APR 12 – APR 18", uppercased
    // with the US locale.
    val weekString = "${df.format(Date(weekStart))} – ${df.format(Date())}".uppercase(Locale.US)

    StageBackground(centerFraction = 0.10f) {
        Column(
            Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .statusBarsPadding()
        ) {
            // Header with the title and back action.
            ScreenHeader("Royalty statement", null, onBack)

            Column(Modifier.padding(horizontal = 20.dp)) {
                // "For the week of APR 12 – APR 18" eyebrow.
                Spacer(Modifier.height(6.dp))
                SectionLabel("For the week of $weekString")

                // Stat list — hairline-ruled rows, no per-stat cards.
                Spacer(Modifier.height(22.dp))
                GlassCard(Modifier.fillMaxWidth(), 22.dp) {
                    Column(Modifier.padding(horizontal = 20.dp, vertical = 8.dp)) {
                        StatementRow("Daps rendered", weekBombs.size.toString())
                        Hairline()
                        StatementRow("Auto saves", autoCount.toString())
                        Hairline()
                        StatementRow(
                            "Points moved",
                            (if (pointsEarned >= 0) "+" else "") + "%,d".format(pointsEarned),
                        )
                        Hairline()
                        StatementRow("Current streak", "${streak}d")
                        Hairline()
                        StatementRow("Busiest day", busiestDay ?: "—")
                        Hairline()
                        StatementRow("First-call dapper", topDapper ?: "—")
                    }
                }

                Spacer(Modifier.height(26.dp))
                // The label's sign-off, set as a pull-quote.
                val msg = when {
                    weekBombs.isEmpty() -> "A quiet week. Either the material landed on its own or you kept it in the drafts. The label respects both."
                    weekBombs.size < 5 -> "A measured week. ${weekBombs.size} interventions, all rendered in full. The rotation remains available at previous levels."
                    else -> "A heavy week. ${weekBombs.size} saves is not a criticism — it is volume, and volume is how legends calibrate. The label notes your commitment to the attempt."
                }
                Text(msg, style = Type.pull.copy(fontSize = 19.sp, lineHeight = 27.sp), color = Palette.muted)
                Spacer(Modifier.height(18.dp))
                // Signature line.
                Row(verticalAlignment = Alignment.Top) {
                    Text("— the management", style = Type.sub, color = Palette.muted)
                }
                Spacer(Modifier.height(60.dp))
            }
        }
    }
}

/**
 * Draws a label and value pair on one full-width line, with the label muted and the value in the
 * small stat style.
 */
@Composable
private fun StatementRow(label: String, value: String) {
    Row(
        Modifier
            .fillMaxWidth()
            .padding(vertical = 13.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // The weight makes the label take all leftover width, which pushes the value to the right
        // edge.
        Text(label, style = Type.body, color = Palette.muted, modifier = Modifier.weight(1f))
        Text(value, style = Type.statSmall.copy(fontSize = 16.sp), color = Palette.text)
    }
}
