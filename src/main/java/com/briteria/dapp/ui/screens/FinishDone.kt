/*
 * Passes the chosen value to finish, then calls onDone.
 */
package com.briteria.dapp.ui.screens

import androidx.compose.runtime.MutableState
import com.briteria.dapp.DappApp

private suspend fun finishDone(app: DappApp, chosen: MutableState<String>, onDone: () -> Unit) {
        finish(app, chosen.value)
        // Skipped if finish throws.
        onDone()
    }
