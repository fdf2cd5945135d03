/*
 * Shows a fixed list of manifesto lines on the stage background in one scrolling column, with a
 * header whose back action calls onBack and a magenta signature after the last line. The screen
 * keeps no state of its own beyond its scroll position.
 */
package com.briteria.dapp.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.briteria.dapp.ui.components.StageBackground
import com.briteria.dapp.ui.theme.Palette
import com.briteria.dapp.ui.theme.Type

/**
 * Top-level and private, so the list is built once per process and shared by every composition of
 * this screen; entry 0 is rendered differently from the rest.
 */
private val manifesto = listOf(
    "Nobody laughed? One tap.",
    "Every joke deserves a dap. When the room stays quiet, somebody is still in your corner.",
    "The dappers are fictional. The daps are real.",
    "The mic belongs to you. Auto Dap listens on-device and keeps no recordings.",
    "Everything lives on this phone until you sign in.",
)

/** The manifesto, reached from Settings or by tapping the Home wordmark five times. */
@Composable
fun ManifestoScreen(onBack: () -> Unit) {
    StageBackground {
        Column(
            Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .statusBarsPadding()
        ) {
            ScreenHeader("The manifesto", null, onBack)
            Spacer(Modifier.height(22.dp))
            Column(Modifier.padding(horizontal = 20.dp)) {
                manifesto.forEachIndexed { i, line ->
                    // The first line is the pull quote; the rest read as body text.
                    Text(line, color = if (i == 0) Palette.text else Palette.muted, style = if (i == 0) Type.pull else Type.body)
                    // Each line, the last one included, is followed by a 16 dp gap, so the
                    // signature always sits 16 dp under the final line.
                    Spacer(Modifier.height(16.dp))
                }
                Text("— dapp.", color = Palette.magentaBright, style = Type.label)
            }
            // Bottom padding of 60 dp after the content, the same amount the Settings screen uses.
            Spacer(Modifier.height(60.dp))
        }
    }
}
