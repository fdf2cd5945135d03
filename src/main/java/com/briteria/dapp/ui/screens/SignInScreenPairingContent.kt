/*
 * Renders a pairing-code entry form whose code text and busy flag are MutableState owned by the
 * caller, so this composable only reads and writes them and recomposes when they change. The text
 * field normalizes each edit into the shared code state. The button's label and enabled state are
 * derived from that state. Clicking hands `pair` the caller's scope, repo and onBack, plus a
 * setter for the busy flag.
 */
package com.briteria.dapp.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp

import com.briteria.dapp.data.Repo
import com.briteria.dapp.ui.components.MagentaPill
import com.briteria.dapp.ui.theme.Palette
import com.briteria.dapp.ui.theme.Type

import kotlinx.coroutines.CoroutineScope

/** Pairing-code inputs: a six-character code field and the button that pairs this phone. */
@Composable
fun SignInScreenPairingContent(
    scope: CoroutineScope,
    repo: Repo,
    onBack: () -> Unit,
    code: MutableState<String>,
    busy: MutableState<Boolean>,
) {
    Column(Modifier.padding(18.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Text("Pairing code", color = Palette.text, style = Type.bodyMedium)
        Text("portal.example → Devices → Pair a device. Codes live 15 minutes.", color = Palette.muted, style = Type.sub)
        Spacer(Modifier.height(14.dp))
        // Each edit is uppercased, then stripped of anything not a letter or digit, then cut to
        // six characters: typing "ab-12cd9" gives "AB12CD". The Characters keyboard option is only
        // a hint, so this transform is what actually enforces the format. The border turns magenta
        // exactly when the code reaches length six, matching the button's enabled rule.
        BasicTextField(
            value = code.value,
            onValueChange = {
                code.value = it.uppercase().filter { ch -> ch.isLetterOrDigit() }.take(6)
            },
            modifier = Modifier
                .fillMaxWidth()
                .clip(CircleShape)
                .background(Palette.stageDeep)
                .border(1.dp, if (code.value.length == 6) Palette.magenta else Palette.hairlineStrong, CircleShape)
                .padding(vertical = 14.dp),
            textStyle = TextStyle(
                color = Palette.text, fontSize = 30.sp, fontWeight = FontWeight.Bold,
                fontFamily = Type.skeleton, letterSpacing = 0.42.em, textAlign = TextAlign.Center,
            ),
            keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Characters),
            singleLine = true,
            cursorBrush = SolidColor(Palette.magenta),
        )
        Spacer(Modifier.height(14.dp))
        // Clicks are accepted only with a full six-character code and no pairing in progress.
        // `busy.value` and `code.value` are passed as values read at click time. The trailing
        // lambda is the only way `pair` can update the shared busy flag, which in turn drives this
        // label and the enabled check.
        MagentaPill(
            text = if (busy.value) "Pairing…" else "Pair this phone",
            modifier = Modifier.fillMaxWidth(),
            enabled = code.value.length == 6 && !busy.value,
        ) { pair(scope, busy.value, code.value, repo, onBack) { busy.value = it } }
    }
}
