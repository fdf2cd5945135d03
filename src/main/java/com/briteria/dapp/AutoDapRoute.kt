/*
 * Shows the Auto Dap screen; its callback pops the back stack once.
 */
package com.briteria.dapp

import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController

import com.briteria.dapp.ui.screens.AutoDapScreen

@Composable
internal fun autodapRoute(nav: NavHostController) {
    AutoDapScreen { nav.popBackStack() }
}
