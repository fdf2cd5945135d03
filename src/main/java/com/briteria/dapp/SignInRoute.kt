package com.briteria.dapp

import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController

import com.briteria.dapp.ui.screens.SignInScreen

@Composable
private fun SignInRoute(nav: NavHostController) {
    // Completion pops back to whichever screen opened sign-in, such as settings.
    SignInScreen { nav.popBackStack() }
}
