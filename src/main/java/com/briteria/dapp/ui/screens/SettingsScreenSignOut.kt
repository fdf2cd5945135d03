package com.briteria.dapp.ui.screens

import com.briteria.dapp.data.Repo

/** Signs out through [Repo.signOut]; run from a coroutine on the settings screen. */
internal suspend fun signOutFromSettings(repo: Repo) {
    // Nothing is caught here, so any exception from signOut reaches the calling coroutine.
    repo.signOut()
}
