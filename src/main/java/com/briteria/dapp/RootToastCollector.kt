/*
 * Writes each emitted string into Compose state, so a newer message overwrites the previous one.
 */
package com.briteria.dapp

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.flow.FlowCollector

private class RootToastCollector(private val toast: MutableState<String?>) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        toast.value = value
    }
}
