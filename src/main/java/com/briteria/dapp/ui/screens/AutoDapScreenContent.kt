/*
 * Renders the Auto Dap settings as a lazy-list item: a header, three glass cards for setup, laugh
 * profile and room settings, and a closing line. The caller owns every state holder, and this code
 * only reads or writes them. The cards share one set of holders (enabled, sensitivity, roomMode,
 * quietOn, hasProfile), so a change in one card shows in the others on the next recomposition. The
 * profile card does not run training; it only resets the step and verdict and raises the training
 * flag. Each room-card change starts its own coroutine that saves the current settings.
 */
package com.briteria.dapp.ui.screens

import android.Manifest
import android.content.Context

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.briteria.dapp.DappApp
import com.briteria.dapp.autodap.LaughEngine
import com.briteria.dapp.data.Repo
import com.briteria.dapp.ui.components.GlassCard
import com.briteria.dapp.ui.components.MagentaPill
import com.briteria.dapp.ui.components.SectionLabel
import com.briteria.dapp.ui.theme.Palette
import com.briteria.dapp.ui.theme.Type

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * As an extension on LazyItemScope, this can only be called inside a lazy list item. The same
 * enabled holder reaches SetupCard as enabledState and RoomCard as enabled, so both cards act on
 * one value. capturedTakes is passed through to ProfileCard, which does not read it.
 */
@Composable
internal fun LazyItemScope.RenderAutoDapScreen(
    onBack: () -> Unit,
    context: Context,
    micPermission: ManagedActivityResultLauncher<String, Boolean>,
    repo: Repo,
    notifPermission: ManagedActivityResultLauncher<String, Boolean>,
    scope: CoroutineScope,
    app: DappApp,
    authed: State<Boolean>,
    armed: State<Boolean>,
    enabled: MutableState<Boolean>,
    hasProfile: MutableState<Boolean>,
    sensitivity: MutableIntState,
    roomMode: MutableState<String>,
    quietOn: MutableState<Boolean>,
    liveLevel: State<Float>,
    eventFresh: MutableState<Boolean>,
    lastEvent: State<String?>,
    liveHeard: State<String?>,
    liveLaugh: State<Float>,
    livePeak: State<Float>,
    liveNeeded: State<Float>,
    capturedTakes: List<LaughEngine.Profile>,
    oldEars: MutableState<Boolean>,
    takes: MutableIntState,
    training: MutableState<Boolean>,
    trainStep: MutableIntState,
    trainVerdict: MutableState<String?>,
) {
    ScreenHeader("Auto Dap", "It knows when it's just you.", onBack)
    Column(
        modifier = Modifier.padding(horizontal = 20.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Spacer(Modifier.height(20.dp))
        GlassCard(
            modifier = Modifier.fillMaxWidth(),
            corner = 22.dp,
        ) {
            // SetupCard gets the live readings (level, laugh, peak, needed, heard, last event) as
            // read-only State. It gets the settings and eventFresh as MutableState, so by type it
            // may change them.
            SetupCard(
                context = context,
                micPermission = micPermission,
                repo = repo,
                notifPermission = notifPermission,
                scope = scope,
                app = app,
                authed = authed,
                armed = armed,
                enabledState = enabled,
                hasProfile = hasProfile,
                sensitivity = sensitivity,
                roomMode = roomMode,
                quietOn = quietOn,
                liveLevel = liveLevel,
                eventFresh = eventFresh,
                lastEvent = lastEvent,
                liveHeard = liveHeard,
                liveLaugh = liveLaugh,
                livePeak = livePeak,
                liveNeeded = liveNeeded,
            )
        }
        Spacer(Modifier.height(16.dp))
        GlassCard(
            modifier = Modifier.fillMaxWidth(),
            corner = 22.dp,
        ) {
            // Only this card can start training. It reads oldEars, hasProfile and takes to choose
            // its text.
            ProfileCard(
                context = context,
                micPermission = micPermission,
                capturedTakes = capturedTakes,
                oldEars = oldEars,
                hasProfile = hasProfile,
                takes = takes,
                training = training,
                trainStep = trainStep,
                trainVerdict = trainVerdict,
            )
        }
        Spacer(Modifier.height(16.dp))
        GlassCard(
            modifier = Modifier.fillMaxWidth(),
            corner = 22.dp,
        ) {
            // Unlike SetupCard, this card gets no live readings. It needs authed and repo because
            // every change it makes is saved at once.
            RoomCard(
                scope = scope,
                app = app,
                authed = authed,
                repo = repo,
                sensitivity = sensitivity,
                enabled = enabled,
                roomMode = roomMode,
                quietOn = quietOn,
            )
        }
        Spacer(Modifier.height(18.dp))
        Text(
            "The worst dap is the one that arrives after everybody already laughed.",
            color = Palette.muted,
            style = Type.pull.copy(fontSize = 16.sp),
        )
    }
}

/** The trained state of the laugh profile, and the button that opens training (asking for the mic first). */
@Composable
private fun ProfileCard(
    context: Context,
    micPermission: ManagedActivityResultLauncher<String, Boolean>,
    @Suppress("UNUSED_PARAMETER") capturedTakes: List<LaughEngine.Profile>,
    oldEars: MutableState<Boolean>,
    hasProfile: MutableState<Boolean>,
    takes: MutableIntState,
    training: MutableState<Boolean>,
    trainStep: MutableIntState,
    trainVerdict: MutableState<String?>,
) {
    Column(modifier = Modifier.padding(18.dp)) {
        // The take count is read once and used for the plural below.
        val n = takes.intValue
        Text(
            when {
                // oldEars is checked first, so a stale profile shows the re-train message even
                // when hasProfile is true.
                oldEars.value -> "This older profile needs a re-train from real laughs."
                // The plural depends on n. For example, n = 1 gives "1 take", while n = 0 or n = 3
                // gives "0 takes" or "3 takes".
                hasProfile.value -> "Trained on your laugh · $n take${if (n != 1) "s" else ""}"
                else -> "It has to learn your laugh first"
            },
            color = if (oldEars.value) Palette.magenta else Palette.text,
            style = Type.cardTitle.copy(fontSize = 15.sp),
        )
        Spacer(Modifier.height(12.dp))
        // The label depends only on hasProfile, so an old profile still reads "Re-train".
        MagentaPill(if (hasProfile.value) "Re-train" else "Train my laugh") {
            // Without mic permission, a tap only launches the permission request and does not
            // start training. When the mic is available, the step and verdict are reset before
            // training is set true, so a new run does not start at a previous step or show the
            // last verdict.
            if (!context.hasMic()) micPermission.launch(Manifest.permission.RECORD_AUDIO)
            else { trainStep.intValue = 0; trainVerdict.value = null; training.value = true }
        }
    }
}

/** Sensitivity, room mode and quiet hours; each change is saved at once. */
@Composable
private fun RoomCard(
    scope: CoroutineScope,
    app: DappApp,
    authed: State<Boolean>,
    repo: Repo,
    sensitivity: MutableIntState,
    enabled: MutableState<Boolean>,
    roomMode: MutableState<String>,
    quietOn: MutableState<Boolean>,
) {
    // Each call launches a new coroutine that reads the state values as they are when it runs.
    // Every handler must therefore write its state before calling save(). Quick repeated changes
    // start separate saves.
    val save = { scope.launch { saveAutoDapSettings(app, repo, enabled.value, sensitivity.intValue, roomMode.value, quietOn.value, authed.value) } }
    Column(modifier = Modifier.padding(vertical = 18.dp)) {
        SectionLabel("Sensitivity", modifier = Modifier.padding(horizontal = 20.dp))
        Spacer(Modifier.height(10.dp))
        // The new value is stored before save(), so the save reads it rather than the old one.
        SensitivityControl(sensitivity.intValue) { sensitivity.intValue = it; save() }
        Spacer(Modifier.height(16.dp))
        SectionLabel("Armed as", modifier = Modifier.padding(horizontal = 20.dp))
        Spacer(Modifier.height(10.dp))
        // RoomModeAction returns a lambda, and the trailing () runs it at once to set roomMode
        // before the save.
        ModeControl(roomMode.value) { RoomModeAction(it, roomMode, scope, app, enabled, sensitivity, quietOn, authed, repo)(); save() }
        Spacer(Modifier.height(16.dp))
        // The 22:00–08:00 range is only display text here. saveAutoDapSettings receives just the
        // on/off flag.
        MiniTog("Quiet hours", if (quietOn.value) "22:00–08:00 · it sleeps when you do" else "Stay silent overnight", quietOn.value) { quietOn.value = !quietOn.value; save() }
    }
}
