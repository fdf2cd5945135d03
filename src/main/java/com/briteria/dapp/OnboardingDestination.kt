/*
 * Shows onboarding. Both finishing and signing in replace it with the main route, so Back can
 * never return to onboarding.
 */
package com.briteria.dapp

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.briteria.dapp.ui.screens.OnboardingScreen

internal class OnboardingDestination(private val nav: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        OnboardingScreen(
            onDone = { nav.navigate("main") { popUpTo("onboarding") { inclusive = true } } },
            onSignIn = {
                nav.navigate("main") { popUpTo("onboarding") { inclusive = true } }
                nav.navigate("signin")
            },
        )
    }
}
