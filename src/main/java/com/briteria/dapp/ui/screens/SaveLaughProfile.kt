/*
 * Stores a merged laugh profile in the session, then updates the screen's profile state to match.
 */
package com.briteria.dapp.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.briteria.dapp.DappApp
import com.briteria.dapp.autodap.LaughEngine
import com.briteria.dapp.data.Repo
import com.briteria.dapp.data.Session
import com.briteria.dapp.data.lenientJson

internal suspend fun saveLaughProfile(
    app: DappApp,
    capturedTakes: List<LaughEngine.Profile>,
    repo: Repo,
    merged: LaughEngine.Profile,
    hasProfile: MutableState<Boolean>,
    oldEars: MutableState<Boolean>,
    takes: MutableIntState,
) {
    // The takes field in merged is replaced by capturedTakes.size. For example, 3 captured takes
    // save takes = 3 and the card shows "3 takes". The screen flags change only after the write
    // returns.
    app.session.edit {
        it[Session.K.laughProfile] =
            lenientJson.encodeToString(LaughEngine.Profile.serializer(), merged.copy(takes = capturedTakes.size))
    }
    hasProfile.value = true
    oldEars.value = false
    takes.intValue = capturedTakes.size
    repo.toast("Model trained. It knows you now.")
    repo.telemetry.log("laugh_trained")
}
