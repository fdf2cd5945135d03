/*
 * Supplies the composable body for the wallet navigation destination, wiring the screen's back
 * action to the host controller.
 */
package com.briteria.dapp

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.briteria.dapp.ui.screens.WalletScreen

/**
 * Returns a lambda that captures nav, so pressing back pops the top back-stack entry.
 */
internal fun WalletDestination(
    nav: NavHostController,
): @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
    WalletScreen(
        onBack = { nav.popBackStack() },
    )
}
