/*
 * Builds the settings screen: it loads four feel and privacy flags from the session store into
 * Compose state once, then lays out four titled glass-card sections that share those state
 * holders. A toggle writes its own state and then calls persist, which captures all four flags and
 * writes them in one session edit on the screen's coroutine scope, so each write carries a full
 * set. The account section follows the repository's auth and user flows. The about section gets a
 * flag that gates the update check.
 */
package com.briteria.dapp.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.briteria.dapp.DappApp
import com.briteria.dapp.data.Session
import com.briteria.dapp.ui.components.GlassCard
import com.briteria.dapp.ui.components.SectionLabel
import com.briteria.dapp.ui.components.StageBackground
import com.briteria.dapp.ui.theme.Palette
import com.briteria.dapp.ui.theme.Type

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Settings: feel toggles, privacy, account, and the about block with the update check. */
@Composable
fun SettingsScreen(
    onBack: () -> Unit,
    onManifesto: () -> Unit,
    onSignIn: () -> Unit,
    onReleases: () -> Unit,
) {
    val app = DappApp.instance
    val repo = app.repo
    val scope = rememberCoroutineScope()
    val authed = repo.authed.collectAsState()
    val currentUser = repo.user.collectAsState()
    // Shared with the about section, which sets it while an update check runs.
    val checkingUpdate = remember { mutableStateOf(false) }

    // Defaults match the readers of these keys: haptics and usage signals on unless turned off.
    val haptics = remember { mutableStateOf(true) }
    val silent = remember { mutableStateOf(false) }
    val shake = remember { mutableStateOf(false) }
    val telemetry = remember { mutableStateOf(true) }
    // Runs once per entry into the screen. A missing key reads as null, so an unset haptics key
    // gives null != false, which is true, and an unset silentDap key gives null == true, which is
    // false. Until the read finishes, the remembered defaults show.
    LaunchedEffect(Unit) {
        val p = app.session.snapshot()
        haptics.value = p[Session.K.haptics] != false
        silent.value = p[Session.K.silentDap] == true
        shake.value = p[Session.K.shakeToDap] == true
        telemetry.value = p[Session.K.telemetryOn] != false
    }

    StageBackground {
        Column(
            Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .statusBarsPadding()
        ) {
            ScreenHeader("Settings", null, onBack)
            Spacer(Modifier.height(22.dp))
            // Every section gets the same four holders, so a switch flipped in one section is
            // saved alongside the latest values of the others.
            SettingsSection("Feel") { FeelSectionContent(scope, app, haptics, silent, shake, telemetry) }
            SettingsSection("Privacy") { PrivacyToggleContent(scope, app, telemetry, haptics, silent, shake) }
            SettingsSection("Account") { AccountSectionContent(scope, repo, onSignIn, authed, currentUser) }
            SettingsSection("About") { AboutSectionContent(onReleases, onManifesto, scope, repo, checkingUpdate) }
            Spacer(Modifier.height(60.dp))
        }
    }
}

/**
 * Wraps one section: the label, a 10 dp gap, the content inside a rounded glass card, then 22 dp
 * before the next section.
 */
@Composable
private fun SettingsSection(title: String, content: @Composable () -> Unit) {
    SectionLabel(title, Modifier.padding(horizontal = 20.dp))
    Spacer(Modifier.height(10.dp))
    GlassCard(Modifier.fillMaxWidth().padding(horizontal = 20.dp), corner = 20.dp) { content() }
    Spacer(Modifier.height(22.dp))
}

/** A labelled switch with a one-line blurb under the label. */
@Composable
internal fun ToggleRow(label: String, blurb: String, on: Boolean, onChange: (Boolean) -> Unit) {
    Row(Modifier.padding(18.dp), verticalAlignment = Alignment.CenterVertically) {
        // The weighted text column takes whatever width is left after the spacer and switch, so a
        // long blurb wraps instead of pushing the switch off the row.
        Column(Modifier.weight(1f)) {
            Text(label, color = Palette.text, style = Type.bodyMedium)
            Text(blurb, color = Palette.muted, style = Type.sub)
        }
        Spacer(Modifier.width(12.dp))
        Switch(
            checked = on, onCheckedChange = onChange,
            colors = SwitchDefaults.colors(checkedThumbColor = Palette.text, checkedTrackColor = Palette.magenta,
                uncheckedThumbColor = Palette.muted, uncheckedTrackColor = Palette.tint,
                uncheckedBorderColor = Palette.hairlineStrong),
        )
    }
}

/** Saves all four settings together in one session edit. */
internal fun persist(
    scope: CoroutineScope,
    app: DappApp,
    haptics: MutableState<Boolean>,
    silent: MutableState<Boolean>,
    shake: MutableState<Boolean>,
    telemetry: MutableState<Boolean>,
) {
    // Read now, so the values written are the ones current at the change.
    val h = haptics.value; val s = silent.value; val sh = shake.value; val t = telemetry.value
    // The edit sets all four keys in a single DataStore transaction, so a reader never sees a mix
    // of old and new flags from one change.
    scope.launch {
        app.session.edit {
            it[Session.K.haptics] = h
            it[Session.K.silentDap] = s
            it[Session.K.shakeToDap] = sh
            it[Session.K.telemetryOn] = t
        }
    }
}
