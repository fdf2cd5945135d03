/*
 * Runs a training sample through a fresh LaughEngine on the IO dispatcher, passing it trainLevel,
 * then clears that level. A non-null profile is appended to takes and gets a verdict chosen by
 * trainStep; a null result clears the verdict and shows a toast.
 */
package com.briteria.dapp.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.briteria.dapp.DappApp
import com.briteria.dapp.autodap.LaughEngine
import com.briteria.dapp.data.Repo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Records one training take off the main thread, then stores it and shows a verdict, or asks for a retry.
internal suspend fun runTake(
    app: DappApp, ctx: Context, takes: MutableList<LaughEngine.Profile>,
    repo: Repo,
    trainLevel: MutableFloatState, trainStep: MutableIntState, trainVerdict: MutableState<String?>,
) {
    app.haptics.tick()
    val engine = LaughEngine(ctx, {}, {})
    val taken = withContext(Dispatchers.IO) { takeTrainingSample(engine, trainLevel) }
    // Reset after sampling on both branches, so the level meter drops back whether or not the take
    // succeeded.
    trainLevel.value = 0f
    if (taken != null) {
        takes.add(taken)
        val lines = listOf("Clean take.", "Heard it. Committed.", "That one had history in it.")
        // coerceIn keeps the index within 0..2: step 5 shows the last line, and a negative step
        // shows the first.
        trainVerdict.value = lines[trainStep.intValue.coerceIn(0, lines.lastIndex)]
        app.haptics.signature("a")
    } else {
        trainVerdict.value = null
        repo.toast("Too quiet. Mean it this time.")
    }
}
