/*
 * Passes the chosen value to finish, then calls onSignIn.
 */
package com.briteria.dapp.ui.screens

import androidx.compose.runtime.MutableState
import com.briteria.dapp.DappApp

private suspend fun finishSignIn(app: DappApp, chosen: MutableState<String>, onSignIn: () -> Unit) {
        finish(app, chosen.value)
        // Runs only after finish completes without throwing.
        onSignIn()
    }
