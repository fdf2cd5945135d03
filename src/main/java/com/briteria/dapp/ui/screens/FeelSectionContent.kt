/*
 * Lays out three settings toggles in a top-aligned column, each bound to a MutableState owned by
 * the caller. A toggle's callback writes the new value into its holder, then calls persist with
 * the scope, app and all four holders. Telemetry is passed along this way even though no row here
 * edits it. Hairline dividers inset 18 dp sit between the rows.
 */
package com.briteria.dapp.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.briteria.dapp.DappApp
import com.briteria.dapp.ui.components.Hairline

import kotlinx.coroutines.CoroutineScope

/**
 * Settings screen toggles: haptics, silent dap, shake to dap. Every change is
 * handed to [persist] together with all four settings.
 */
@Composable
internal fun FeelSectionContent(
    scope: CoroutineScope,
    app: DappApp,
    haptics: MutableState<Boolean>,
    silent: MutableState<Boolean>,
    shake: MutableState<Boolean>,
    telemetry: MutableState<Boolean>,
) {
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // Remembered so the row gets the same callback on each recomposition; it is rebuilt only
        // when scope or app changes, and it keeps the state holders captured when it was built.
        val onHaptics: (Boolean) -> Unit = remember(scope, app) {
            { v ->
                haptics.value = v
                // Runs after the assignment, so persist reads the new haptics value rather than
                // the old one.
                persist(scope, app, haptics, silent, shake, telemetry)
            }
        }
        ToggleRow(
            label = "Haptics",
            blurb = "Every tier lands differently in the hand.",
            on = haptics.value,
            onChange = onHaptics,
        )
        Hairline(Modifier.padding(horizontal = 18.dp))
        val onSilent: (Boolean) -> Unit = remember(scope, app) {
            { v ->
                silent.value = v
                persist(scope, app, haptics, silent, shake, telemetry)
            }
        }
        ToggleRow(
            label = "Silent dap",
            blurb = "Video and haptics only. For rooms with stakes.",
            on = silent.value,
            onChange = onSilent,
        )
        Hairline(Modifier.padding(horizontal = 18.dp))
        val onShake: (Boolean) -> Unit = remember(scope, app) {
            { v ->
                shake.value = v
                persist(scope, app, haptics, silent, shake, telemetry)
            }
        }
        // Follows the same write-then-persist order as the two rows above; no divider follows it,
        // since it is the last row.
        ToggleRow(
            label = "Shake to dap",
            blurb = "Two hard shakes, in-app, hands under the table.",
            on = shake.value,
            onChange = onShake,
        )
    }
}
