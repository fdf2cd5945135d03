/*
 * Hosts the main scaffold and passes every route it asks for straight to the nav controller. It is
 * given three state holders from its constructor, so the caller and the scaffold read and write
 * the same quick-dap flag, quick-dap source and pending tab values.
 */
package com.briteria.dapp

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

internal class MainScaffoldDestination(
    private val nav: NavHostController,
    private val quickDap: MutableState<Boolean>,
    private val quickDapSource: MutableState<String>,
    private val pendingTab: MutableState<String?>,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        MainScaffold(
            onNavigate = { route -> nav.navigate(route) },
            quickDap = quickDap,
            quickDapSource = quickDapSource,
            pendingTab = pendingTab,
        )
    }
}
