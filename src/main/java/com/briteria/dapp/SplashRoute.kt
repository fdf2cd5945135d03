/*
 * When the splash screen finishes, navigates to main if quickDap is true, otherwise to gate.
 */
package com.briteria.dapp

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController

import com.briteria.dapp.ui.screens.SplashScreen

@Composable
internal fun splashRoute(nav: NavHostController, quickDap: MutableState<Boolean>) {
    SplashScreen {
        nav.navigate(if (quickDap.value) "main" else "gate") {
            // Inclusive removes splash itself, so back cannot return to it.
            popUpTo("splash") { inclusive = true }
        }
    }
}
