/*
 * Drives the Auto Dap settings screen. Saved settings and the laugh profile are read from the
 * session when the screen enters composition, while live readings and the latest event come from
 * AutoDapService's flows. Sensitivity, room mode and quiet hours go back through persist, locally
 * and, when signed in, to the API, while the arm toggle uses setAutoDapArmed. Training is an
 * overlay of three takes whose profiles gather in one list, are merged by LaughEngine.merge and
 * saved, with the service's trainingPause flag held true while it is open. The composables after
 * the screen draw its waveform, switch, step bar, mode chips and toggle rows.
 */
package com.briteria.dapp.ui.screens

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.briteria.dapp.DappApp
import com.briteria.dapp.autodap.AutoDapService
import com.briteria.dapp.autodap.LaughEngine
import com.briteria.dapp.data.Session
import com.briteria.dapp.data.lenientJson
import com.briteria.dapp.ui.components.MagentaPill
import com.briteria.dapp.ui.components.SectionLabel
import com.briteria.dapp.ui.components.StageBackground
import com.briteria.dapp.ui.theme.Palette
import com.briteria.dapp.ui.theme.Type
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.math.sin

/**
 * One prompt per take; the overlay picks it with the take index clamped to 0..2, so fewer than
 * three entries would fail on lookup.
 */
private val TRAINING_PROMPTS = listOf(
    "Laugh like the joke deserved it.",
    "Again — like it's a boardroom.",
    "Last one. Like it's 2 a.m."
)

/**
 * Settings live in screen-local state seeded with defaults (off, sensitivity 5, "social") that
 * show until the load effect replaces them; the service flows collected below are only read.
 */
@Composable
fun AutoDapScreen(onBack: () -> Unit) {
    val app = DappApp.instance
    val repo = app.repo
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // The State holder is kept alongside the delegated value because setAutoDapArmed is handed the
    // holder, while persist reads authed when its coroutine runs.
    val authedState = repo.authed.collectAsState()
    val authed by authedState

    val enabled = remember { mutableStateOf(false) }
    val sensitivity = remember { mutableIntStateOf(5) }
    val roomMode = remember { mutableStateOf("social") }
    val quietOn = remember { mutableStateOf(false) }
    // These three mirror the saved profile; after training they are updated through
    // saveLaughProfile, which receives the holders themselves.
    val hasProfile = remember { mutableStateOf(false) }
    val takes = remember { mutableIntStateOf(0) }
    val oldEars = remember { mutableStateOf(false) }

    // Each collectAsState recomposes the screen on every emission of the service's flows; these
    // values feed the liveness and latest-event sections.
    val armed by AutoDapService.armed.collectAsState()
    val liveLevel by AutoDapService.level.collectAsState()
    val liveLaugh by AutoDapService.laughRead.collectAsState()
    val liveHeard by AutoDapService.heard.collectAsState()
    val livePeak by AutoDapService.peak.collectAsState()
    val liveNeeded by AutoDapService.needed.collectAsState()
    val lastEvent by AutoDapService.lastEvent.collectAsState()
    val lastEventAt by AutoDapService.lastEventAt.collectAsState()
    val eventFresh = remember { mutableStateOf(false) }
    // A fresh event stays highlighted for eight seconds.
    LaunchedEffect(lastEventAt) {
        if (lastEventAt > 0L) { eventFresh.value = true; delay(8000); eventFresh.value = false }
    }

    var training by remember { mutableStateOf(false) }
    // Step, level and verdict keep their State holders because runTake writes to them from its
    // coroutine; the delegated names are for reading them here.
    val trainStepState = remember { mutableIntStateOf(0) }; var trainStep by trainStepState
    val trainLevelState = remember { mutableFloatStateOf(0f) }; val trainLevel by trainLevelState
    val trainVerdictState = remember { mutableStateOf<String?>(null) }; var trainVerdict by trainVerdictState
    var takeRunning by remember { mutableStateOf(false) }
    // A plain list, not snapshot state: adding takes triggers no recomposition, and no UI reads
    // it. It survives recompositions and is emptied when training starts and after a successful
    // save.
    val capturedTakes = remember { mutableListOf<LaughEngine.Profile>() }

    // Runs each time the screen enters composition. A missing enabled flag counts as off, a
    // missing sensitivity as 5, and quiet hours are on whenever the key exists, whatever its
    // value. A profile that fails to decode counts as absent, giving hasProfile false and takes 0;
    // oldEars is true only for a decoded profile without trainedForV2.
    LaunchedEffect(Unit) {
        val prefs = app.session.snapshot()
        enabled.value = prefs[Session.K.autoEnabled] == true
        sensitivity.intValue = prefs[Session.K.autoSensitivity] ?: 5
        roomMode.value = prefs[Session.K.autoRoomMode] ?: "social"
        quietOn.value = prefs[Session.K.autoQuietHours] != null
        val raw = prefs[Session.K.laughProfile]
        val parsed = raw?.let { runCatching { lenientJson.decodeFromString(LaughEngine.Profile.serializer(), it) }.getOrNull() }
        hasProfile.value = parsed != null
        takes.intValue = parsed?.takes ?: 0
        oldEars.value = parsed != null && !parsed.trainedForV2
    }

    // Granting neither arms Auto Dap nor opens training; the user has to tap again, and this time
    // hasMic passes.
    val micPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) repo.toast("Mic cleared. Train the model.")
        else repo.toast("No mic, no ears. Auto Dap stays off.")
    }
    // The result is ignored: arming goes ahead whether or not notifications are allowed.
    val notifPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { }

    // Each call writes all four settings in one session edit from their current values, so
    // changing one control saves the others as they stand. Quiet hours are stored as the fixed
    // window "22:00-08:00" or removed, which is exactly what the load effect tests for. The API
    // call follows the local write and runs only when signed in; an exception there is caught by
    // runCatching and the local save stands.
    fun persist() {
        scope.launch {
            app.session.edit {
                it[Session.K.autoEnabled] = enabled.value
                it[Session.K.autoSensitivity] = sensitivity.intValue
                it[Session.K.autoRoomMode] = roomMode.value
                if (quietOn.value) it[Session.K.autoQuietHours] = "22:00-08:00"
                else it.remove(Session.K.autoQuietHours)
            }
            if (authed) runCatching {
                repo.api.autodapSet(enabled.value, sensitivity.intValue, roomMode.value,
                    if (quietOn.value) "22:00-08:00" else null)
            }
        }
    }

    // A direct permission check, re-run on every composition that reaches it; nothing here
    // observes permission changes, so the blocked banner reflects the state at the last
    // recomposition.
    fun hasMic(context: Context): Boolean =
        context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED

    // Without the mic it only asks and leaves the overlay closed. Otherwise it resets step,
    // verdict and collected takes before showing the overlay, so a new run never mixes with takes
    // left from a cancelled or unmerged one.
    fun runTraining() {
        if (!hasMic(context)) { micPermission.launch(Manifest.permission.RECORD_AUDIO); return }
        training = true; trainStep = 0; trainVerdict = null; capturedTakes.clear()
    }

    StageBackground(centerFraction = 0.16f) {
        LazyColumn(modifier = Modifier.statusBarsPadding(), contentPadding = PaddingValues(bottom = 60.dp)) {
            // The whole page is a single item, so the lazy list here only supplies scrolling.
            item {
                Column(modifier = Modifier.fillMaxWidth()) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Box(Modifier.weight(1f)) { ScreenHeader(title = "Auto Dap", subtitle = "Ear", onBack = onBack) }
                        Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.padding(end = 12.dp).clickable {
                            // Arming without the mic only asks for it; nothing is saved.
                            if (!enabled.value && !hasMic(context)) { micPermission.launch(Manifest.permission.RECORD_AUDIO); return@clickable }
                            // The flag flips before the launch below, so setAutoDapArmed receives
                            // the new value; switching off needs no permission and skips the mic
                            // check.
                            enabled.value = !enabled.value
                            // Turning on also requests notification permission on API 33+, where
                            // POST_NOTIFICATIONS is a runtime permission.
                            if (enabled.value && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) notifPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
                            // Saves the flag with the settings, starts or stops the service and toasts.
                            scope.launch { setAutoDapArmed(app, enabled.value, context, repo, sensitivity, roomMode, quietOn, authedState) }
                        }) {
                            Text(if (enabled.value) "ARMED" else "OFF", color = if (enabled.value) Palette.magenta else Palette.dim, style = Type.label.copy(fontSize = 10.sp))
                            Spacer(Modifier.width(6.dp)); Toggle(enabled.value)
                        }
                    }
                    // The quiet-hours sentence is appended only in the armed text, since the
                    // off-state text replaces it entirely.
                    Text(
                        text = if (enabled.value) "Laugh-gated. It listens locally, only fires when it hears a real laugh — voice never leaves the phone. The Dap goes out only when the room amplifies it." + (if (quietOn.value) " Quiet hours are on — it sleeps when the room does." else "")
                        else "Let Dapp hear a laugh and respond with a Dap so the room responds too.",
                        modifier = Modifier.padding(horizontal = 20.dp),
                        color = Palette.dim,
                        style = Type.bodyMedium
                    )

                    // Arming from the toggle requires the mic, but enabled is also loaded from
                    // saved settings with no permission check, so this banner covers a saved armed
                    // flag whose mic permission is no longer granted.
                    if (enabled.value && !hasMic(context)) {
                        Spacer(modifier = Modifier.height(14.dp))
                        Row(modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp).clip(RoundedCornerShape(14.dp)).background(Palette.magenta.copy(alpha = 0.07f)).padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
                            Column(modifier = Modifier.weight(1f)) { Text("Mic blocked", color = Palette.magenta, style = Type.cardTitle.copy(fontSize = 13.5.sp)); Text("Ear needs the mic.", color = Palette.dim, style = Type.bodyMedium.copy(fontSize = 11.sp)) }
                            Spacer(modifier = Modifier.width(6.dp))
                            Text("Grant", modifier = Modifier.clip(CircleShape).clickable { micPermission.launch(Manifest.permission.RECORD_AUDIO) }.padding(horizontal = 12.dp, vertical = 6.dp), color = Palette.magenta, style = Type.label.copy(fontSize = 12.sp))
                        }
                    }

                    if (enabled.value) {
                        // Each control stores its new value before calling persist, since persist
                        // takes no arguments and reads every setting from state.
                        Spacer(modifier = Modifier.height(16.dp)); SectionLabel("Sensitivity", modifier = Modifier.padding(horizontal = 20.dp)); Spacer(modifier = Modifier.height(10.dp)); SensitivityControl(sensitivity.intValue) { sensitivity.intValue = it; persist() }
                        Spacer(modifier = Modifier.height(16.dp))
                        SectionLabel("Armed as", modifier = Modifier.padding(horizontal = 20.dp))
                        Spacer(modifier = Modifier.height(10.dp))
                        ModeControl(roomMode.value) { roomMode.value = it; persist() }
                        Spacer(modifier = Modifier.height(16.dp)); MiniTog("Quiet hours", if (quietOn.value) "22:00–08:00 · it sleeps when you do" else "Stay silent overnight", quietOn.value) { quietOn.value = !quietOn.value; persist() }
                    }

                    Spacer(modifier = Modifier.height(22.dp)); SectionLabel("Your laugh", modifier = Modifier.padding(horizontal = 20.dp)); Spacer(modifier = Modifier.height(8.dp))
                    // Three cases in order: a current profile shows the take count and a re-train
                    // link; an old profile (oldEars) asks for a re-train; no decodable profile
                    // asks for first training. oldEars implies a profile, so the first test
                    // excludes it explicitly. The count reads "1 take" but "0 takes" and "3
                    // takes".
                    if (hasProfile.value && !oldEars.value) {
                        Row(modifier = Modifier.fillMaxWidth().padding(start = 20.dp, end = 16.dp), verticalAlignment = Alignment.CenterVertically) { Column(modifier = Modifier.weight(1f)) { Text("Trained on your laugh", color = Palette.text, style = Type.cardTitle.copy(fontSize = 14.5.sp)); Text("${takes.intValue} take${if (takes.intValue != 1) "s" else ""} · Re-train to sharpen it.", color = Palette.dim, style = Type.bodyMedium.copy(fontSize = 12.sp)) }; Spacer(modifier = Modifier.width(8.dp)); Text("Re-train", modifier = Modifier.clip(CircleShape).clickable { runTraining() }.padding(horizontal = 12.dp, vertical = 7.dp), color = Palette.magenta, style = Type.label.copy(fontSize = 12.5.sp)) }
                    } else if (oldEars.value) {
                        Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp)) { Text("This phone heard itself better than real laughs", color = Palette.magenta, style = Type.cardTitle.copy(fontSize = 14.5.sp)); Spacer(modifier = Modifier.height(4.dp)); Text("This older profile needs a re-train from real laughs so Auto Dap can fire reliably.", color = Palette.dim, style = Type.bodyMedium.copy(fontSize = 12.5.sp)); Spacer(modifier = Modifier.height(12.dp)); MagentaPill("Re-train") { runTraining() } }
                    } else {
                        Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp)) { Text("It has to learn your laugh first", color = Palette.text, style = Type.cardTitle.copy(fontSize = 15.sp)); Spacer(modifier = Modifier.height(4.dp)); Text("Record a few takes — your phone notes each laugh's rhythm and pitch. Nothing is uploaded.", color = Palette.dim, style = Type.bodyMedium.copy(fontSize = 12.5.sp)); Spacer(modifier = Modifier.height(12.dp)); MagentaPill("Train my laugh") { runTraining() } }
                    }

                    Spacer(modifier = Modifier.height(22.dp)); SectionLabel("Liveness", modifier = Modifier.padding(horizontal = 20.dp)); Spacer(modifier = Modifier.height(10.dp))
                    Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp)) {
                        // Shown only when the service reports armed and the local toggle is on, so
                        // switching off hides it at once regardless of the armed flow. The pair
                        // prints with two decimals in the default locale, e.g. 0.43 / 0.60; the
                        // status turns magenta once the peak reaches the needed value, even if the
                        // current read is lower.
                        if (armed && enabled.value) {
                            Text("Laugh confidence " + "%.2f / %.2f".format(liveLaugh, liveNeeded), color = Palette.dim, style = Type.label.copy(fontSize = 11.sp))
                            Spacer(modifier = Modifier.height(10.dp))
                            Waveform(liveLevel)
                            Spacer(modifier = Modifier.height(10.dp))
                            Text(if (livePeak >= liveNeeded) "Real laughs detected — the room is about to amplify." else "Waiting for a real laugh.", color = if (livePeak >= liveNeeded) Palette.magenta else Palette.faint, style = Type.bodyMedium.copy(fontSize = 12.sp))
                        } else {
                            // The waveform still follows the service's last level while off; a
                            // level at or below 0.02 draws the idle bars.
                            Waveform(liveLevel)
                            Spacer(modifier = Modifier.height(12.dp))
                            Text("Flip Auto Dap on (with a trained profile) and your phone learns to dap first.", color = Palette.dim, style = Type.bodyMedium.copy(fontSize = 13.sp))
                        }
                    }

                    Spacer(modifier = Modifier.height(18.dp)); SectionLabel("Latest event", modifier = Modifier.padding(horizontal = 20.dp)); Spacer(modifier = Modifier.height(8.dp))
                    Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp)) {
                        // The event shows only while armed, enabled and inside its eight-second
                        // window; otherwise the placeholder appears. The heard line below is shown
                        // in every case.
                        if (!armed || !enabled.value || !eventFresh.value) { Text("No recent Auto Dap event.", color = Palette.faint, style = Type.cardTitle.copy(fontSize = 13.sp)); Text("When Ear hears a laugh or fires, the proof appears here.", color = Palette.faint, style = Type.bodyMedium.copy(fontSize = 12.sp)) } else { Text(lastEvent, color = Palette.text, style = Type.cardTitle.copy(fontSize = 13.sp)) }
                        Spacer(modifier = Modifier.height(8.dp))
                        Text(liveHeard, color = Palette.dim, style = Type.bodyMedium.copy(fontSize = 12.sp))
                    }
                    Spacer(modifier = Modifier.height(14.dp))
                    Text("Dapp takes a laugh when it hears one and re-broadcasts it as a Dap. It never records the room — only a moment measured as a laugh. Your profile stays on this phone.", modifier = Modifier.padding(horizontal = 20.dp), color = Palette.dim, style = Type.bodyMedium.copy(fontSize = 11.5.sp))
                }
            }
        }

        // Keyed on training: opening the overlay sets the pause, and onDispose clears it both when
        // training turns false, on cancel or finish, and when the screen leaves composition
        // mid-training, so the pause does not outlast the overlay.
        DisposableEffect(training) { if (training) AutoDapService.trainingPause.value = true; onDispose { AutoDapService.trainingPause.value = false } }
        if (training) {
            // Modifier.height respects incoming constraints, so 9999.dp is clamped to the largest
            // height available and the box fills it; the F5 alpha makes the backdrop nearly opaque
            // over the list.
            Box(modifier = Modifier.fillMaxWidth().height(9999.dp).background(Color(0xF5060D16)).clickable(enabled = false) { }, contentAlignment = Alignment.Center) {
                Column(modifier = Modifier.padding(horizontal = 36.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                    // The label counts from one (step 0 reads "Take 1 of 3") and the prompt index
                    // is clamped to the list's range; a verdict, when set, appears in mint above
                    // the button.
                    SectionLabel("Take ${trainStep + 1} of 3"); Spacer(modifier = Modifier.height(14.dp)); Text(TRAINING_PROMPTS[trainStep.coerceIn(0, 2)], modifier = Modifier.padding(horizontal = 8.dp), color = Palette.text, style = Type.cardTitle.copy(fontSize = 22.sp)); Spacer(modifier = Modifier.height(30.dp)); Waveform(trainLevel, big = true); Spacer(modifier = Modifier.height(30.dp)); trainVerdict?.let { Text(it, color = Palette.mint, style = Type.bodyMedium); Spacer(modifier = Modifier.height(16.dp)) }
                    // One button does both jobs. With no verdict it records; with a verdict it
                    // advances. A failed take sets no verdict, so the same take is recorded again.
                    MagentaPill(if (trainVerdict == null) "Record · 2.6s" else "Next") {
                        // A verdict means the current take succeeded. On the third take (step 2)
                        // the collected takes are merged and the overlay closes, which also
                        // releases trainingPause; a null merge discards the run with a toast, its
                        // takes left for runTraining to clear. Earlier steps just advance to the
                        // next prompt.
                        if (trainVerdict != null) {
                            trainVerdict = null
                            if (trainStep >= 2) {
                                val profile = LaughEngine.merge(capturedTakes)
                                training = false
                                // The list is cleared only after saveLaughProfile returns, because
                                // it was handed this same list; clearing first would empty what
                                // the save receives.
                                if (profile != null) scope.launch {
                                    saveLaughProfile(app, capturedTakes, repo, profile, hasProfile, oldEars, takes)
                                    capturedTakes.clear()
                                } else repo.toast("It never heard a laugh. Run it back.")
                            } else trainStep++
                        } else if (!takeRunning) {
                            // A tap while a take is still recording starts no second one.
                            takeRunning = true
                            scope.launch {
                                // The take lasts 2.6 s, as the label says, and streams the input level
                                // into the large waveform; a take with no laugh asks for another.
                                try { runTake(app, context, capturedTakes, repo, trainLevelState, trainStepState, trainVerdictState) } finally { takeRunning = false }
                            }
                        }
                    }
                    // Cancel only closes the overlay; takes gathered so far stay in the list until
                    // the next runTraining clears them, and the saved profile is untouched.
                    Spacer(modifier = Modifier.height(12.dp)); Text("Cancel", modifier = Modifier.clip(CircleShape).clickable { training = false }.padding(horizontal = 14.dp, vertical = 8.dp), color = Palette.dim, style = Type.label.copy(fontSize = 14.sp))
                }
            }
        }
    }
}

/**
 * Draws 24 bars whose heights follow a sine pattern phased by the animated level, so the shape
 * shifts only as the level changes. Each bar is level × (sine scaled to 0..1) + 0.14, clamped to
 * 0.1..1 of the row height. At level 0 every bar is 0.14, 5.6 dp of 40, in the faint colour; at
 * level 1, bar 0 is sin(9) ≈ 0.41, scaled to 0.71, plus 0.14 gives 0.85, about 34 dp.
 */
@Composable
internal fun Waveform(level: Float, big: Boolean = false) {
    // Level changes ease in over 120 ms, smoothing jumps between successive readings.
    val animated by animateFloatAsState(level, tween(120), label = "wave")
    Row(
        modifier = Modifier.fillMaxWidth().height(if (big) 72.dp else 40.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        for (i in 0 until 24) {
            val wave = sin(i * 0.7 + animated * 9)
            val bar = (animated * (wave.toFloat() * 0.5f + 0.5f).coerceIn(0f, 1f) + 0.14f).coerceIn(0.1f, 1f)
            // Alpha tracks height as 0.5 + bar/2, so taller bars are brighter; once the animated
            // level is at or below 0.02 all bars switch to the faint colour.
            Box(
                Modifier
                    .weight(1f)
                    .height((if (big) 72.dp else 40.dp) * bar)
                    .clip(CircleShape)
                    .background(if (animated > 0.02f) Palette.magenta.copy(alpha = bar * 0.5f + 0.5f) else Palette.faint)
            )
        }
    }
}

/** The on/off pill; its parent row handles the tap. */
@Composable
internal fun Toggle(on: Boolean) {
    // The state is drawn by alignment: the knob sits at the end on magenta when on and at the
    // start on tint when off; the 3 dp padding leaves exactly 16 dp inside the 22 dp track for the
    // knob.
    Box(
        Modifier.width(40.dp).height(22.dp).clip(CircleShape).background(if (on) Palette.magenta else Palette.tint).padding(3.dp),
        contentAlignment = if (on) Alignment.CenterEnd else Alignment.CenterStart,
    ) { Box(Modifier.width(16.dp).height(16.dp).clip(CircleShape).background(if (on) Palette.onMagenta else Palette.dim)) }
}

/** Ten steps from 1 (only a big laugh) to 10 (anything laugh-shaped); a tap picks one. */
@Composable
internal fun SensitivityControl(value: Int, onChange: (Int) -> Unit) {
    // Steps up to value are lit, so 5 lights the first five; the value isn't clamped, so 0 lights
    // none and anything over 10 lights all, with the number printed as is.
    Row(modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp), horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.CenterVertically) {
        for (step in 1..10) {
            Box(Modifier.weight(1f).height(26.dp).clip(RoundedCornerShape(6.dp)).background(if (step <= value) Palette.magenta else Palette.tint).clickable { onChange(step) })
        }
        Spacer(Modifier.width(8.dp))
        Text("$value", color = Palette.text, style = Type.label.copy(fontSize = 13.sp))
    }
}

/**
 * Pairs a stored key with its label; the key is what roomMode holds and persist saves, and a saved
 * key outside this list lights no chip.
 */
private val ROOM_MODES = listOf("social" to "Social", "solo" to "Solo", "work" to "Work")

/** The room modes as chips; the selected one is lit. */
@Composable
internal fun ModeControl(mode: String, onChange: (String) -> Unit) {
    // Selection compares keys, not labels; a tap reports the key even for the chip already
    // selected, so the caller persists again.
    Row(modifier = Modifier.padding(horizontal = 20.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        for ((key, label) in ROOM_MODES) {
            Text(label, modifier = Modifier.clip(CircleShape).background(if (key == mode) Palette.magenta.copy(alpha = 0.16f) else Palette.tint).clickable { onChange(key) }.padding(horizontal = 14.dp, vertical = 8.dp), color = if (key == mode) Palette.magenta else Palette.dim, style = Type.chipText)
        }
    }
}

/** A titled row with a [Toggle]; the whole row is the tap target. */
@Composable
internal fun MiniTog(title: String, sub: String, on: Boolean, onClick: () -> Unit) {
    // The clickable comes before the padding in the chain, so the padded area is part of the tap
    // target and its ripple.
    Row(modifier = Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 20.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(modifier = Modifier.weight(1f)) { Text(title, color = Palette.text, style = Type.cardTitle.copy(fontSize = 14.sp)); Text(sub, color = Palette.dim, style = Type.bodyMedium.copy(fontSize = 12.sp)) }
        Spacer(Modifier.width(8.dp)); Toggle(on)
    }
}
