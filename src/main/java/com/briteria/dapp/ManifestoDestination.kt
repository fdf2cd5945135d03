/*
 * Shows the manifesto screen. Its back action pops this entry off the navigation stack.
 */
package com.briteria.dapp

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.briteria.dapp.ui.screens.ManifestoScreen

internal class ManifestoDestination(private val nav: NavHostController) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        // Popping returns to whichever route opened this one, not to a fixed destination.
        ManifestoScreen(onBack = { nav.popBackStack() })
    }
}
