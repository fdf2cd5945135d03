/*
 * Shows the profile screen for the entry's "slug" argument. Back pops this entry, and preview
 * opens the playback route for whichever slug the screen passes up, with "preview" as its last
 * path segment.
 */
package com.briteria.dapp

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.briteria.dapp.ui.screens.DapperProfileScreen

internal class DapperProfileDestination(private val nav: NavHostController) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        // A missing argument bundle or slug becomes an empty string, never null.
        val slug = entry.arguments?.getString("slug").orEmpty()
        DapperProfileScreen(
            slug = slug,
            onBack = { nav.popBackStack() },
            onPreview = { s -> nav.navigate("playback/$s/preview") },
        )
    }
}
