/*
 * Maps the settings screen's callbacks to navigation: back pops the stack, and the other three
 * push their named routes.
 */
package com.briteria.dapp

import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController

import com.briteria.dapp.ui.screens.SettingsScreen

@Composable
internal fun settingsRoute(nav: NavHostController) {
    SettingsScreen(
        onBack = { nav.popBackStack() },
        onManifesto = { nav.navigate("manifesto") },
        onSignIn = { nav.navigate("signin") },
        onReleases = { nav.navigate("releases") },
    )
}
