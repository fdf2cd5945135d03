/*
 * Shows the usage-signals toggle. Flipping it writes the new value into telemetry and then hands
 * all four toggle states to persist, along with scope and app.
 */
package com.briteria.dapp.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.briteria.dapp.DappApp

import kotlinx.coroutines.CoroutineScope

@Composable
internal fun PrivacyToggleContent(
    scope: CoroutineScope,
    app: DappApp,
    telemetry: MutableState<Boolean>,
    haptics: MutableState<Boolean>,
    silent: MutableState<Boolean>,
    shake: MutableState<Boolean>,
) {
    Column {
        ToggleRow("Usage signals",
            "Anonymous counts so the label knows what lands. No content, no contacts, no recordings.",
            telemetry.value) {
            // The value is set before persist runs, so the stored snapshot includes this change.
            telemetry.value = it
            persist(scope, app, haptics, silent, shake, telemetry)
        }
    }
}
