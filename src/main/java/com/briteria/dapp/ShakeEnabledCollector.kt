/*
 * Mirrors the stored shake-to-dap preference into Compose state for each emitted preferences
 * snapshot.
 */
package com.briteria.dapp

import androidx.compose.runtime.MutableState
import androidx.datastore.preferences.core.Preferences

import com.briteria.dapp.data.Session

import kotlinx.coroutines.flow.FlowCollector

internal class ShakeEnabledCollector(private val shakeEnabled: MutableState<Boolean>) :
    FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // A missing key counts as false, because only an explicit true passes.
        shakeEnabled.value = value[Session.K.shakeToDap] == true
    }
}
