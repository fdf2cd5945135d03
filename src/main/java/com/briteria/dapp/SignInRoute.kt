/*
 * Shows the sign-in screen; its one callback pops the back stack.
 */
package com.briteria.dapp

import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController

import com.briteria.dapp.ui.screens.SignInScreen

@Composable
internal fun signinRoute(nav: NavHostController) {
    SignInScreen { nav.popBackStack() }
}
