/*
 * Plays back the item named by the entry's "slug" argument, tagged with its "source" argument.
 * When the screen reports it is done, this entry is popped.
 */
package com.briteria.dapp

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.briteria.dapp.ui.screens.PlaybackScreen

internal class PlaybackDestination(private val nav: NavHostController) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        val slug = entry.arguments?.getString("slug").orEmpty()
        // An absent source defaults to "manual", while an absent slug becomes an empty string.
        val source = entry.arguments?.getString("source") ?: "manual"
        PlaybackScreen(slug = slug, source = source, onDone = { nav.popBackStack() })
    }
}
