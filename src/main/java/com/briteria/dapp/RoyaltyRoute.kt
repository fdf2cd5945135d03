/*
 * Shows the royalty screen; its back action pops one entry off the back stack.
 */
package com.briteria.dapp

import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController

import com.briteria.dapp.ui.screens.RoyaltyScreen

@Composable
internal fun royaltyRoute(nav: NavHostController) {
    RoyaltyScreen(onBack = { nav.popBackStack() })
}
