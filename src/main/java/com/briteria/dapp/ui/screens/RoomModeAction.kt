package com.briteria.dapp.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.briteria.dapp.DappApp
import com.briteria.dapp.data.Repo

import kotlinx.coroutines.CoroutineScope

/** Action for one room-mode option of the room card: makes it the selected mode. */
internal fun RoomModeAction(
    mode: String,
    roomMode: MutableState<String>,
    scope: CoroutineScope,
    app: DappApp,
    enabled: MutableState<Boolean>,
    sensitivity: MutableIntState,
    quietOn: MutableState<Boolean>,
    authed: State<Boolean>,
    repo: Repo,
): () -> Unit = {
    roomMode.value = mode
}
