/*
 * Drives the crack spin from the cracking flag: when it is set, the spin restarts at 0 and eases
 * to 1 over 1300 ms; otherwise the spin is simply reset to 0.
 */
package com.briteria.dapp.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween
import androidx.compose.runtime.MutableState

internal class RosterCrackAnimation(
    private val crackSpin: Animatable<Float, AnimationVector1D>,
    private val cracking: MutableState<Boolean>,
) {

    suspend operator fun invoke() {
        if (cracking.value) {
            // Snapping to 0 first makes every run start from the beginning, even if an earlier run
            // left the value at 1.
            crackSpin.snapTo(0f)
            crackSpin.animateTo(
                1f,
                animationSpec = tween(durationMillis = 1300),
            )
        } else {
            crackSpin.snapTo(0f)
        }
    }
}
