/*
 * Records voice takes with MediaRecorder into a "booth" folder under the app's files directory,
 * lists them newest first with play and delete buttons, and samples ambient microphone loudness to
 * show a verdict about the room. BoothScreen holds the shared Compose state and passes the takes
 * list, the recording flag and the recorder holder to BoothScreenContent as MutableState objects.
 * startRecording fills the recorder holder and sets the flag. stopRecording stops and releases
 * that recorder, clears both values and re-reads the folder. readTheRoom runs sampleAmbient off
 * the main thread and maps its RMS to a verdict.
 */
package com.briteria.dapp.ui.screens

import android.Manifest
import android.content.Context
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaPlayer
import android.media.MediaRecorder
import android.os.Build
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.DeleteOutline
import androidx.compose.material.icons.rounded.FiberManualRecord
import androidx.compose.material.icons.rounded.GraphicEq
import androidx.compose.material.icons.rounded.Hearing
import androidx.compose.material.icons.rounded.Mic
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material.icons.rounded.Stop
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.briteria.dapp.DappApp
import com.briteria.dapp.data.Repo
import com.briteria.dapp.ui.components.GlassCard
import com.briteria.dapp.ui.components.MagentaPill
import com.briteria.dapp.ui.components.SectionLabel
import com.briteria.dapp.ui.components.StageBackground
import com.briteria.dapp.ui.theme.Palette
import com.briteria.dapp.ui.theme.Type
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.math.sqrt

@Composable
fun BoothScreen(onBack: () -> Unit) {
    val app = DappApp.instance
    val repo = app.repo
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // remember keeps one File per composition, so mkdirs runs once; listFiles returns null if the
    // folder cannot be read, and the list falls back to empty.
    val boothDir = remember { File(context.filesDir, "booth").apply { mkdirs() } }
    // The list is read once here and is only re-read after a save or a delete.
    // Takes, the recording flag and the recorder are held as states so the record card shares them.
    val takesState = remember { mutableStateOf(boothDir.listFiles()?.sortedByDescending { it.lastModified() } ?: emptyList()) }
    // Delegating to takesState means a delete here writes the same state object the record card
    // and stopRecording write.
    var takes by takesState
    val recording = remember { mutableStateOf(false) }
    var playingFile by remember { mutableStateOf<String?>(null) }
    val recorderState = remember { mutableStateOf<MediaRecorder?>(null) }
    // The delegate reads recorderState on each access, so onDispose below releases whatever
    // recorder is current at that moment, not the one present at first composition.
    val recorder by recorderState
    var player by remember { mutableStateOf<MediaPlayer?>(null) }
    var roomVerdict by remember { mutableStateOf<String?>(null) }
    var readingRoom by remember { mutableStateOf(false) }

    // The result callback is empty, so a freshly granted permission starts nothing; the user has
    // to tap again.
    val micPermission =
        rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { }

    // Keyed on Unit, this effect is set up once and cleans up only when the screen leaves
    // composition; runCatching keeps a release failure on one object from skipping the other.
    DisposableEffect(Unit) {
        onDispose {
            runCatching { recorder?.release() }
            runCatching { player?.release() }
        }
    }

    // The previous player is released first so only one take plays at a time.
    fun play(file: File) {
        runCatching { player?.release() }
        val p = MediaPlayer()
        runCatching {
            p.setDataSource(file.absolutePath)
            p.prepare()
            // On completion only playingFile is cleared, which turns the row icon back to Play;
            // the finished player stays assigned until the next play or dispose releases it.
            p.setOnCompletionListener { playingFile = null }
            p.start()
            // player and playingFile are set only after start succeeds; a failure in setDataSource
            // or prepare releases the new player instead.
            player = p
            playingFile = file.name
        }.onFailure { runCatching { p.release() } }
    }

    // ~2.5s of mic RMS → a crude "how loud is this room" read.
    fun readTheRoom() {
        if (!context.hasMic()) {
            micPermission.launch(Manifest.permission.RECORD_AUDIO)
            return
        }
        readingRoom = true
        roomVerdict = null
        // The coroutine resumes on the composition's main-thread scope after withContext, so the
        // state writes below run on the UI thread while the roughly 2.5 s blocking read stays on
        // IO.
        scope.launch {
            val rms = withContext(Dispatchers.IO) { sampleAmbient() }
            readingRoom = false
            // NaN is the failure signal from sampleAmbient; it leaves roomVerdict null so the
            // button keeps its first label.
            if (rms.isNaN()) { repo.toast("The booth mic jammed. Try again."); return@launch }
            // Bands are checked in order, so for example rms 0.03 fails the first two tests and
            // lands on "Busy", and 0.06 or more falls through to the loud-room verdict.
            roomVerdict = when {
                rms < 0.006 -> "Library. Whisper the setup, land the tag."
                rms < 0.020 -> "Workable. Normal delivery carries."
                rms < 0.060 -> "Busy. Punch the punchline or lose it."
                else -> "Loud room. Project or perish. Consider an S-tier."
            }
            app.haptics.tick()
        }
    }

    StageBackground(centerFraction = 0.14f) {
        Column(
            Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .statusBarsPadding()
        ) {
            ScreenHeader(title = "The Booth", subtitle = "Cut your own daps. Read your rooms.", onBack = onBack)
            Column(Modifier.padding(horizontal = 20.dp)) {
                Spacer(Modifier.height(20.dp))

                // The record card: one button starts a take and stops it.
                GlassCard(Modifier.fillMaxWidth(), corner = 22.dp) {
                    // The states are passed as objects rather than values, so writes made through
                    // them recompose this screen too.
                    BoothScreenContent(boothDir, app, repo, context, micPermission, recording, recorderState, takesState).Content()
                }

                Spacer(Modifier.height(16.dp))

                // The Mic Test
                GlassCard(Modifier.fillMaxWidth(), corner = 22.dp) {
                  Column(Modifier.padding(18.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Icon(Icons.Rounded.Hearing, contentDescription = null, tint = Palette.magenta)
                        Spacer(Modifier.width(8.dp))
                        Text("The Mic Test", color = Palette.text, style = Type.cardTitle)
                    }
                    Spacer(Modifier.height(6.dp))
                    Text(
                        "How loud is this room, really? Stand anywhere — we'll tell you what to cut.",
                        color = Palette.dim, style = Type.sub
                    )
                    Spacer(Modifier.height(10.dp))
                    // Setting readingRoom clears roomVerdict as well, so the spinner replaces any
                    // earlier verdict instead of sitting beside it.
                    if (readingRoom) {
                        CircularProgressIndicator(
                            color = Palette.magenta, strokeWidth = 2.dp, modifier = Modifier.size(16.dp)
                        )
                    } else roomVerdict?.let {
                        Text(it, color = Palette.magenta, style = Type.body)
                        Spacer(Modifier.height(10.dp))
                    }
                    MagentaPill(
                        if (roomVerdict == null) "Lay Down | Read the Room" else "Lay Down | Flip the Mic",
                        Modifier.fillMaxWidth()
                    ) { readTheRoom() }
                  }
                }

                Spacer(Modifier.height(24.dp))
                SectionLabel("Takes · ${takes.size}")
                Spacer(Modifier.height(10.dp))

                if (takes.isEmpty()) {
                    Text(
                        "Nothing on tape. The greats all started with an empty booth.",
                        color = Palette.dim, style = Type.sub
                    )
                }
                // Rows follow the list order, so the newest lastModified comes first.
                takes.forEach { f ->
                    GlassCard(Modifier.fillMaxWidth().padding(vertical = 5.dp), corner = 16.dp) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Column(Modifier.weight(1f)) {
                                // A file named take-123456.m4a is shown as "Take 123456".
                                Text(f.name.replace("take-", "Take ").replace(".m4a", ""),
                                    color = Palette.text, style = Type.body)
                                // Integer division rounds down, so a 5000-byte take shows as 4KB
                                // and anything under 1024 bytes shows 0KB.
                                Text("${f.length() / 1024}KB | local only, for now",
                                    color = Palette.dim, style = Type.sub)
                            }
                            // The button toggles on the row's file name: the playing row stops and
                            // releases its player, and any other row calls play, which releases
                            // the current player first.
                            IconGhostButton(
                                if (playingFile == f.name) Icons.Rounded.Stop else Icons.Rounded.PlayArrow,
                                if (playingFile == f.name) "Stop" else "Play"
                            ) { if (playingFile == f.name) { runCatching { player?.stop(); player?.release() }; playingFile = null } else play(f) }
                            IconGhostButton(Icons.Rounded.DeleteOutline, "Delete") {
                                // The list is re-read from disk rather than edited in place, so it
                                // matches whatever the folder holds after the delete.
                                f.delete(); takes = boothDir.listFiles()?.sortedByDescending { x -> x.lastModified() } ?: emptyList()
                            }
                        }
                    }
                }

                Spacer(Modifier.height(16.dp))
                Text(
                    "Community charts open once field recordings sync — featured takes earn 500.",
                    color = Palette.muted, style = Type.sub
                )
                Spacer(Modifier.height(60.dp))
            }
        }
    }
}

/** Starts a take into files/booth/take-<ms>.m4a, or asks for the mic first when it is not granted. */
internal fun startRecording(
    micPermission: ManagedActivityResultLauncher<String, Boolean>,
    boothDir: File,
    context: Context,
    app: DappApp,
    recorder: MutableState<MediaRecorder?>,
    recording: MutableState<Boolean>,
    repo: Repo,
) {
    if (!context.hasMic()) {
        micPermission.launch(Manifest.permission.RECORD_AUDIO)
        return
    }
    // The millisecond timestamp keeps names unique across takes and gives the "take-" prefix that
    // the row label strips.
    val file = File(boothDir, "take-${System.currentTimeMillis()}.m4a")
    // MediaRecorder(context) exists only from Android 12 (API 31, VERSION_CODES.S); older releases
    // need the deprecated no-argument constructor.
    @Suppress("DEPRECATION")
    val rec = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) MediaRecorder(context) else MediaRecorder()
    // MediaRecorder's state machine requires this order: source, then format, then encoder and its
    // settings, then output file, then prepare and start.
    runCatching {
        rec.setAudioSource(MediaRecorder.AudioSource.MIC)
        rec.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
        rec.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
        rec.setAudioEncodingBitRate(96_000)
        rec.setAudioSamplingRate(44_100)
        rec.setOutputFile(file.absolutePath)
        rec.prepare()
        rec.start()
        // State is published only after start succeeds, so on failure the recording flag stays
        // false and the holder stays empty.
        recorder.value = rec
        recording.value = true
        app.haptics.tick()
    }.onFailure {
        repo.toast("The booth mic jammed. Try again.")
        runCatching { rec.release() }
    }
}

/** Stops and saves the running take, then re-reads the takes list. */
internal fun stopRecording(
    boothDir: File,
    app: DappApp,
    repo: Repo,
    recorder: MutableState<MediaRecorder?>,
    recording: MutableState<Boolean>,
    takes: MutableState<List<File>>,
) {
    // MediaRecorder.stop throws a RuntimeException when no valid audio was captured, for example
    // when it is stopped right after starting; runCatching lets the release and state reset still
    // happen.
    runCatching { recorder.value?.stop() }
    runCatching { recorder.value?.release() }
    // Clearing the holder after release keeps onDispose in BoothScreen from releasing the same
    // recorder a second time.
    recorder.value = null
    recording.value = false
    // Sorting by lastModified descending puts the take just saved at the top.
    takes.value = boothDir.listFiles()?.sortedByDescending { it.lastModified() } ?: emptyList()
    app.haptics.signature("b")
    repo.toast("Take saved. Play it back before you trust it.")
    repo.telemetry.log("booth_take")
}

// 2.5s of PCM, returns mean RMS (0..1), or NaN when the mic fails.
private fun sampleAmbient(): Double {
    val rate = 16000
    val minBuf = AudioRecord.getMinBufferSize(
        rate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT
    )
    // The buffer is at least 16000 * 2 / 5 = 6400 bytes, which is 3200 16-bit mono samples, or 200
    // ms at 16 kHz, twice the 100 ms read size.
    val rec = AudioRecord(
        MediaRecorder.AudioSource.MIC, rate,
        AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
        maxOf(minBuf, rate * 2 / 5)
    )
    var rms = 0.0
    try {
        rec.startRecording()
        // 1600 samples at 16000 Hz is one 100 ms window.
        val buf = ShortArray(rate / 10)
        var sum = 0.0
        var windows = 0
        repeat(25) { // 25 x 100ms = 2.5s window
            val n = rec.read(buf, 0, buf.size)
            if (n > 0) {
                var s = 0.0
                // Dividing by 32768 maps 16-bit samples to about -1..1; a steady amplitude of 328
                // gives a window RMS near 0.01, which is the "Workable" band.
                for (i in 0 until n) { val v = buf[i] / 32768.0; s += v * v }
                // The result is the mean of per-window RMS values rather than one RMS over all
                // samples; reads that return zero or an error code are skipped without counting a
                // window.
                sum += sqrt(s / n); windows++
            }
        }
        rec.stop()
        // When no read returned samples, rms stays 0.0 rather than NaN.
        if (windows > 0) rms = sum / windows
    } catch (_: Throwable) {
        rms = Double.NaN
    } finally {
        // Release runs on every path, including when startRecording or read throws. A failure
        // anywhere returns NaN, so it is not read as a quiet room.
        runCatching { rec.release() }
    }
    return rms
}

/** Round quiet icon button for the take rows; the description is what screen readers hear. */
@Composable
private fun IconGhostButton(icon: ImageVector, contentDescription: String, onClick: () -> Unit) {
    // Clipping before background and clickable makes both the tint and the touch ripple circular
    // within the 40 dp target.
    Box(
        Modifier.size(40.dp).clip(CircleShape).background(Palette.tint).clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) { Icon(icon, contentDescription, tint = Palette.text, modifier = Modifier.size(20.dp)) }
}
