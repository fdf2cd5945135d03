/*
 * Shows the booth screen and leaves it by popping the navigation back stack.
 */
package com.briteria.dapp

import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController

import com.briteria.dapp.ui.screens.BoothScreen

@Composable
internal fun boothRoute(nav: NavHostController) {
    BoothScreen(onBack = { nav.popBackStack() })
}
