package com.briteria.dapp.ui.screens

import androidx.compose.runtime.MutableFloatState

import com.briteria.dapp.autodap.LaughEngine

import kotlinx.coroutines.delay

/** One training take: pre-take beat, capture with live level, release the mic. */
internal suspend fun takeTrainingSample(engine: LaughEngine, trainLevel: MutableFloatState): LaughEngine.Profile? {
    // The mic is released after every take, not once per run, even when the take fails or is cancelled.
    try {
        delay(400)
        return engine.captureTake { l -> trainLevel.floatValue = l }
    } finally {
        engine.release()
    }
}
