package com.briteria.dapp

import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController

import com.briteria.dapp.ui.screens.BoothScreen

@Composable
private fun BoothRoute(nav: NavHostController) {
    // Back pops the stack, returning to whichever route pushed booth.
    BoothScreen(onBack = { nav.popBackStack() })
}
