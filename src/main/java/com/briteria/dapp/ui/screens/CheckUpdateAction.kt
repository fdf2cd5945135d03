/*
 * Runs an update check, clears the caller's checking flag, then toasts the result.
 */
package com.briteria.dapp.ui.screens

import androidx.compose.runtime.MutableState

import com.briteria.dapp.BuildConfig
import com.briteria.dapp.data.Repo
import com.briteria.dapp.system.UpdateManager

internal suspend fun checkUpdateAction(repo: Repo, checkingUpdate: MutableState<Boolean>) {
    val up = UpdateManager.check(true)
    checkingUpdate.value = false
    // Only a version_code strictly higher than this build's counts as new; a null result or an
    // equal code gives the latest message.
    repo.toast(
        if (up != null && up.version_code > BuildConfig.VERSION_CODE)
            "${up.version_name} is out. The card is on Home."
        else "This is the latest cut."
    )
}
