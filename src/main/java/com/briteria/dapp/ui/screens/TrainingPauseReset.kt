package com.briteria.dapp.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import com.briteria.dapp.autodap.AutoDapService

// Clears the training pause when the effect leaves composition.
private object TrainingPauseReset : DisposableEffectResult {
    /**
     * Runs whenever the effect is disposed, so the pause never outlives it.
     */
    override fun dispose() { AutoDapService.trainingPause.value = false }
}
