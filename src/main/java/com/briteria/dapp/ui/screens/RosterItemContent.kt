/*
 * Builds two sections of the roster's lazy list: a header that shows how many dappers are on the
 * books, and the weekly box section. Both read Compose State holders supplied by the caller, so
 * they recompose whenever those values change. The weekly section passes the coroutine scope, the
 * repository, the app, points, drop status and the mutable cracking and reveal states into
 * RosterBoxContent inside a glass card. Below that it shows a fixed note, the recent pulls when
 * there are any, and a closing line.
 */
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
import com.briteria.dapp.data.OwnedDapper
import com.briteria.dapp.data.Repo
import com.briteria.dapp.ui.components.GlassCard
import com.briteria.dapp.ui.components.SectionLabel
import com.briteria.dapp.ui.theme.Palette
import com.briteria.dapp.ui.theme.Type
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class RosterHeaderContent(private val rotation: State<List<OwnedDapper>>) {

    /**
     * The invoke is an extension on LazyItemScope, so it can only be called from inside a lazy
     * list item with this instance in scope.
     */
    @Composable
    operator fun LazyItemScope.invoke() {
        Column(Modifier.padding(horizontal = 20.dp)) {
            Spacer(Modifier.height(18.dp))
            Text("Roster", style = Type.screenTitle, color = Palette.text)
            Spacer(Modifier.height(4.dp))
            Text("Signed. On call.", style = Type.body, color = Palette.muted)
            Spacer(Modifier.height(22.dp))
            // Reading rotation.value here subscribes the header to the list, so three owned
            // dappers show "On the books · 3" and the count updates when the list changes.
            SectionLabel("On the books · ${rotation.value.size}")
            Spacer(Modifier.height(12.dp))
        }
    }
}

/**
 * Only cracking and reveal are mutable; they go to the box content so it can change them. The
 * pulls list is only read.
 */
@Composable
internal fun LazyItemScope.WeeklyBoxContent(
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

        // The box itself: free when ready, otherwise the paid run-back.
        GlassCard(Modifier.fillMaxWidth(), corner = 24.dp) {
            // The box content is constructed with the shared states and invoked right away as the
            // card's content.
            RosterBoxContent(scope, repo, app, points, status, cracking, reveal)()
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

        // The whole "Last pulls" block, including its spacing, is skipped when the list is empty.
        if (pulls.value.isNotEmpty()) {
            Spacer(Modifier.height(24.dp))
            SectionLabel("Last pulls")
            Spacer(Modifier.height(12.dp))
            // The rows are emitted in a plain forEach inside the Column, not as separate lazy
            // items, so every pull is composed at once, in list order.
            pulls.value.forEach { p ->
                Row(
                    Modifier.fillMaxWidth().padding(vertical = 7.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // A 9 dp dot clipped to a circle; it uses the same tier colour as the label at
                    // the end of the row.
                    Box(Modifier.size(9.dp).clip(CircleShape).background(Palette.tierColor(p.tier)))
                    Spacer(Modifier.width(11.dp))
                    Text(p.dapper.name, style = Type.bodyMedium, color = Palette.text)
                    Spacer(Modifier.width(8.dp))
                    Text("№ ${p.serial}", style = Type.sub, color = Palette.dim)
                    // The weighted spacer takes up the remaining row width and pushes the tier
                    // label to the right edge.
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
