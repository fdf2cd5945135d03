/*
 * Supplies the composable body for the notifications navigation destination, wiring the screen's
 * back action to the host controller.
 */
package com.briteria.dapp

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.briteria.dapp.ui.screens.NotificationsScreen

/**
 * Returns a lambda that captures nav, so pressing back pops the top back-stack entry.
 */
internal fun NotificationsDestination(
    nav: NavHostController,
): @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
    NotificationsScreen(
        onBack = { nav.popBackStack() },
    )
}
