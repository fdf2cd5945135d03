/*
 * Draws the booth's record control: a round button whose color, icon and caption all follow one
 * shared recording flag, plus a fixed hint line underneath. The class holds references to state
 * and helpers that the caller owns. It reads recording.value on every recomposition, and on a tap
 * it passes those same objects to stopRecording or startRecording. Nothing here writes the flag
 * itself. Because recording is a MutableState, any change made elsewhere redraws this view.
 */
package com.briteria.dapp.ui.screens

import android.content.Context
import android.media.MediaRecorder
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Mic
import androidx.compose.material.icons.outlined.Stop
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.briteria.dapp.DappApp
import com.briteria.dapp.data.Repo
import com.briteria.dapp.ui.theme.Palette
import com.briteria.dapp.ui.theme.Type
import java.io.File

/**
 * Holds no state of its own. The recording, recorder and takes MutableState instances come from
 * the caller, so the objects handed to the recording functions are the same ones this UI reads.
 */
class BoothScreenContent(
        private val boothDir: File,
        private val app: DappApp,
        private val repo: Repo,
        private val context: Context,
        private val micPermission: ManagedActivityResultLauncher<String, Boolean>,
        private val recording: MutableState<Boolean>,
        private val recorder: MutableState<MediaRecorder?>,
        private val takes: MutableState<List<File>>
) {
    @Composable
    fun Content() {
        Column(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 0.dp, vertical = 24.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Box(
                    modifier = Modifier.size(88.dp).clip(CircleShape)
                        .background(if (recording.value) Palette.negative else Palette.magenta)
                        .clickable {
                            // The flag is read at tap time, so one button does both jobs. If it is
                            // true, the tap goes to stopRecording along with takes. If it is
                            // false, the tap goes to startRecording along with the mic permission
                            // launcher and context.
                            if (recording.value) stopRecording(boothDir, app, repo, recorder, recording, takes)
                            else startRecording(micPermission, boothDir, context, app, recorder, recording, repo)
                        },
                    contentAlignment = Alignment.Center
            ) {
                // The second argument is the content description, so the accessibility label
                // switches together with the icon.
                Icon(
                        if (recording.value) Icons.Outlined.Stop else Icons.Outlined.Mic,
                        if (recording.value) "Stop" else "Record",
                        tint = Palette.onMagenta, modifier = Modifier.size(36.dp)
                )
            }
            Spacer(Modifier.height(14.dp))
            // The caption's wording and color both switch with the flag, and its negative color
            // while recording matches the button.
            Text(
                    if (recording.value) "Rolling. Land it, then stop." else "Record a dap of your own.",
                    style = Type.bodyMedium,
                    color = if (recording.value) Palette.negative else Palette.text
            )
            // Shown in both states, unlike the caption above it.
            Text(
                    "Laugh, co-sign, one line of encouragement. Keep it short.",
                    style = Type.sub, color = Palette.dim
            )
        }
    }
}
