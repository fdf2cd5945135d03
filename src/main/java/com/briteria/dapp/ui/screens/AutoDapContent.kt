/*
 * Renders the Auto Dap setup card and turns the listening service on or off. SetupCard only reads
 * state the caller owns, apart from the switch flag, which it writes through enabledState. The
 * status text and live readouts follow armed, not the switch. Switching on first checks the mic
 * permission with hasMic. After a short delay the toggle calls setAutoDapArmed, which saves
 * settings through saveAutoDapSettings before starting or stopping AutoDapService.
 */
package com.briteria.dapp.ui.screens

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.briteria.dapp.DappApp
import com.briteria.dapp.autodap.AutoDapService
import com.briteria.dapp.data.Repo
import com.briteria.dapp.data.Session
import com.briteria.dapp.ui.theme.Palette
import com.briteria.dapp.ui.theme.Type
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Composable
internal fun SetupCard(
    context: Context,
    micPermission: ManagedActivityResultLauncher<String, Boolean>,
    notifPermission: ManagedActivityResultLauncher<String, Boolean>,
    scope: CoroutineScope,
    app: DappApp,
    repo: Repo,
    authed: State<Boolean>,
    enabledState: MutableState<Boolean>,
    armed: State<Boolean>,
    sensitivity: MutableIntState,
    roomMode: MutableState<String>,
    quietOn: MutableState<Boolean>,
    hasProfile: MutableState<Boolean>,
    liveLevel: State<Float>,
    liveLaugh: State<Float>,
    livePeak: State<Float>,
    liveNeeded: State<Float>,
    liveHeard: State<String?>,
    lastEvent: State<String?>,
    eventFresh: MutableState<Boolean>,
) {
    // Delegating to enabledState means the write in onToggle changes the caller's state directly,
    // and the Switch redraws from it.
    var enabled by enabledState

    Column(modifier = Modifier.padding(18.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {

            // Weight 1f gives the text column all the width left over, which keeps the Switch at
            // the row's end.
            Column(modifier = Modifier.weight(1f)) {
                // The status line follows whether the ears are actually listening, not just the switch.
                Text(
                    if (armed.value) "Listening for your laugh." else if (enabled) "Armed. Starting the ears…" else "Standing down.",
                    color = if (armed.value) Palette.mint else Palette.text,
                    style = Type.cardTitle.copy(fontSize = 18.sp),
                )
                Text(
                    if (armed.value) "If the room joins in, it stays out of it." else "Arm it and put the phone face up.",
                    color = Palette.muted,
                    style = Type.sub,
                )
            }
            // When switching on without the mic permission, this only launches the permission
            // request and leaves enabled unchanged, so the switch does not move. Switching off
            // never checks any permission.
            val onToggle: (Boolean) -> Unit = { on: Boolean ->
                if (on && !context.hasMic()) {
                    micPermission.launch(Manifest.permission.RECORD_AUDIO)
                } else {
                    // Without a trained profile the ears start on the factory defaults.
                    if (on && !hasProfile.value) {
                        repo.toast("Factory ears for now. Training tunes it to yours.")
                    }
                    enabled = on
                    // POST_NOTIFICATIONS only exists as a runtime permission from API 33
                    // (TIRAMISU), so older versions skip the request.
                    if (on && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        notifPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
                    }
                    // The switch flips at once, but saving and the service call wait 300 ms.
                    // Sensitivity, room mode, quiet hours and auth are read when the coroutine
                    // runs, not at the tap.
                    scope.launch { delay(300); setAutoDapArmed(app, on, context, repo, sensitivity, roomMode, quietOn, authed) }
                }
            }
            Switch(
                checked = enabled, onCheckedChange = onToggle,
                colors = SwitchDefaults.colors(checkedThumbColor = Palette.text, checkedTrackColor = Palette.magenta,
                    uncheckedThumbColor = Palette.muted, uncheckedTrackColor = Palette.tint,
                    uncheckedBorderColor = Palette.hairlineStrong),
            )
        }

        Spacer(Modifier.height(16.dp))
        // Live input level from the mic; flat while not listening.
        Waveform(level = if (armed.value) liveLevel.value else 0f)
        if (armed.value) {
            Spacer(Modifier.height(10.dp))
            // A fresh event wins over what is currently being heard.
            val ev = lastEvent.value
            // The elvis operator binds inside the else branch. With no fresh event and liveHeard
            // null, the line shows "Quiet so far."
            val heard = if (eventFresh.value && ev != null) ev else liveHeard.value ?: "Quiet so far."
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(heard, modifier = Modifier.weight(1f),
                    color = if (eventFresh.value && ev != null) Palette.gold else if (liveLaugh.value >= 0.12f) Palette.mint else Palette.dim,
                    style = Type.sub)
                // String.format uses the default locale, so a score of 0.5 shows as "laugh 0.50",
                // or with a comma where the locale uses one.
                Text(String.format("laugh %.2f", liveLaugh.value),
                    color = if (liveLaugh.value >= 0.12f) Palette.mint else Palette.dim,
                    style = Type.chipText.copy(fontSize = 11.5.sp))
            }
            // The recent peak next to the level a dap needs.
            Spacer(Modifier.height(4.dp))
            val pk = livePeak.value; val nd = liveNeeded.value
            Text(
                String.format("Best in the last beat %.2f · a dap takes %.2f", pk, nd),
                color = if (pk >= nd && pk > 0f) Palette.mint else Palette.dim.copy(alpha = 0.8f),
                style = Type.chipText.copy(fontSize = 10.5.sp))
        }
    }
}

/**
 * Returns true only when RECORD_AUDIO has been granted at runtime; declaring it in the manifest is
 * not enough.
 */
internal fun Context.hasMic(): Boolean =
    checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED

/** Arms or disarms: saves the flag with the settings, starts or stops the service and says so. */
internal suspend fun setAutoDapArmed(
    app: DappApp, on: Boolean, context: Context, repo: Repo,
    sensitivity: MutableIntState, roomMode: MutableState<String>, quietOn: MutableState<Boolean>, authed: State<Boolean>,
) {
    // Settings are saved with the values the states hold at this moment, and saving finishes
    // before the service is started or stopped.
    saveAutoDapSettings(app, repo, on, sensitivity.intValue, roomMode.value, quietOn.value, authed.value)
    if (on) AutoDapService.start(context) else AutoDapService.stop(context)
    repo.toast(if (on) "Armed." else "Auto Dap off.")
}

/** Saves the Auto Dap settings locally, then on the server when signed in; a server failure is dropped. */
internal suspend fun saveAutoDapSettings(
    app: DappApp, repo: Repo, enabled: Boolean, sensitivity: Int, roomMode: String, quietOn: Boolean, authed: Boolean,
) {
    // Quiet hours is a fixed window; off removes the key, because loading treats any value as on.
    val quiet = if (quietOn) "22:00-08:00" else null
    // All four settings keys are written inside a single edit call.
    app.session.edit {
        it[Session.K.autoEnabled] = enabled
        it[Session.K.autoSensitivity] = sensitivity
        it[Session.K.autoRoomMode] = roomMode
        if (quiet != null) it[Session.K.autoQuietHours] = quiet else it.remove(Session.K.autoQuietHours)
    }
    // The same quiet value goes to the server, null when off. Any exception from autodapSet is
    // swallowed by runCatching, so the local save stands either way.
    if (authed) runCatching { repo.api.autodapSet(enabled, sensitivity, roomMode, quiet) }
}
