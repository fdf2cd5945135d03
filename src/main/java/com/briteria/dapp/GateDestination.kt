/*
 * Decides, on first composition, whether to send the user to the main route or to onboarding,
 * based on the session's onboarded flag. The gate itself is then removed from the back stack.
 */
package com.briteria.dapp

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.briteria.dapp.data.Session

internal class GateDestination(private val app: DappApp, private val nav: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        LaunchedEffect(Unit) {
            // Only an explicit true counts, so a missing flag sends the user to onboarding.
            val onboarded = app.session.snapshot()[Session.K.onboarded] == true
            nav.navigate(if (onboarded) "main" else "onboarding") {
                // Inclusive pop drops the gate, so Back never reruns this redirect.
                popUpTo("gate") { inclusive = true }
            }
        }
    }
}
