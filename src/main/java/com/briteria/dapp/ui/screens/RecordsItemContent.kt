/*
 * Renders the top of a records screen inside a lazy list: a header with a back action, four stat
 * tiles in two rows, an optional achievements card, and the intro to the bomb log. The class holds
 * state handles rather than plain values, so reading server.value, served.value and streak.value
 * inside the composable makes it recompose whenever any of them changes. Achievements come only
 * from the server record; with no record or an empty list, the card and its label are skipped.
 */
package com.briteria.dapp.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.briteria.dapp.data.AchievementDto
import com.briteria.dapp.data.RecordsDto
import com.briteria.dapp.ui.components.GlassCard
import com.briteria.dapp.ui.components.SectionLabel
import com.briteria.dapp.ui.theme.Palette
import com.briteria.dapp.ui.theme.Type

// Header item of the Records list: stats, standing and the bomb log intro.
// Server values win; local counters are the fallback while they are missing.
internal class RecordsItemContent(
    private val onBack: () -> Unit,
    private val server: MutableState<RecordsDto?>,
    private val served: State<Int>,
    private val streak: State<Int>,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        ScreenHeader("Records", "What the room knows about you.", onBack)
        Column(Modifier.padding(horizontal = 20.dp)) {
            Spacer(Modifier.height(18.dp))
            Row(
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // "%,d" adds grouping separators for the default locale, so with no server record
                // and a local count of 1234 this shows "1,234" in an English locale.
                StatTile(
                    "Daps served",
                    "%,d".format(server.value?.daps_served ?: served.value),
                    Modifier.weight(1f),
                )
                // There is no local counter for auto saves, so this tile reads 0 until a server
                // record with auto_daps arrives.
                StatTile(
                    "Auto saves",
                    "%,d".format(server.value?.auto_daps ?: 0),
                    Modifier.weight(1f),
                )
            }
            Spacer(Modifier.height(10.dp))
            Row(
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // The "d" suffix is appended to the raw number without grouping, so a streak of 12
                // shows as "12d".
                StatTile(
                    "Streak",
                    "${server.value?.streak ?: streak.value}d",
                    Modifier.weight(1f),
                )
                // Without a server value, Best falls back to the current local streak, so both
                // tiles show the same figure, such as "3d", until the server answers.
                StatTile(
                    "Best",
                    "${server.value?.best_streak ?: streak.value}d",
                    Modifier.weight(1f),
                )
            }
            // A missing record and an empty list are both turned into an empty list, so a single
            // isNotEmpty check hides the Standing section in either case.
            val ach = server.value?.achievements ?: emptyList()
            if (ach.isNotEmpty()) {
                Spacer(Modifier.height(24.dp))
                SectionLabel("Standing")
                Spacer(Modifier.height(10.dp))
                GlassCard(Modifier.fillMaxWidth(), corner = 20.dp) { AchievementRows(ach) }
            }
            Spacer(Modifier.height(24.dp))
            SectionLabel("The bomb log")
            Spacer(Modifier.height(6.dp))
            Text(
                "Every save, on the record. Only you can see this.",
                style = Type.sub,
                color = Palette.dim,
            )
            Spacer(Modifier.height(10.dp))
        }
    }
}

/** The standing list: one row per achievement, earned or not, in the server's order. */
@Composable
private fun AchievementRows(achievements: List<AchievementDto>) {
    Column { achievements.forEach { AchievementRow(it) } }
}
