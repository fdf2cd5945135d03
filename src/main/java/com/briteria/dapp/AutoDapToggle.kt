/*
 * Reads stored settings and the microphone permission, then saves the Auto Dap flag, starts or
 * stops the service and shows a toast.
 */
package com.briteria.dapp

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager

import com.briteria.dapp.autodap.AutoDapService
import com.briteria.dapp.data.Session

/** Arms or disarms Auto Dap; arming without mic permission opens the autodap screen instead. */
suspend fun applyAutoDap(
    app: DappApp,
    context: Context,
    on: Boolean,
    onNavigate: (String) -> Unit,
) {
    val prefs = app.session.snapshot()
    // The armed toast's wording depends only on whether a laugh profile is stored.
    val laughed = prefs[Session.K.laughProfile] != null
    val granted = context.checkSelfPermission(
        Manifest.permission.RECORD_AUDIO
    ) == PackageManager.PERMISSION_GRANTED
    // Disarming never needs permission; when arming without it, the early return leaves the stored
    // flag and the service untouched.
    if (on && !granted) { onNavigate("autodap"); return }
    app.session.edit { it[Session.K.autoEnabled] = on }
    if (on) {
        AutoDapService.start(context)
        app.repo.toast(if (laughed) "Armed." else "Armed on factory ears. Training tunes it to yours.")
    } else {
        AutoDapService.stop(context)
        app.repo.toast("Auto Dap off.")
    }
}
