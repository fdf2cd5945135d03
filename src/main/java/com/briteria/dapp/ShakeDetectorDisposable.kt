/*
 * Stops the shake detector when the owning effect leaves composition; a null detector is skipped.
 */
package com.briteria.dapp

import androidx.compose.runtime.DisposableEffectResult

import com.briteria.dapp.dap.ShakeDetector

private class ShakeDetectorDisposable(private val detector: ShakeDetector?) : DisposableEffectResult {
    override fun dispose() {
        detector?.stop()
    }
}
