/*
 * Draws a placeholder screen: a title over a muted subtitle, stacked top-left on the stage
 * background, with a built-in subtitle when the caller passes none.
 */
package com.briteria.dapp.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.briteria.dapp.ui.components.StageBackground
import com.briteria.dapp.ui.theme.Palette
import com.briteria.dapp.ui.theme.Type

/** Generic coming-soon scaffold for screens still under construction. */
@Composable
fun ComingScreen(title: String, sub: String = "Under construction back here.") {
    // StageBackground draws the backdrop and takes the column below as its content lambda.
    StageBackground {
        // statusBarsPadding keeps the title clear of the system status bar, and the 20dp inset
        // applies to both sides.
        Column(
            Modifier.fillMaxSize().statusBarsPadding().padding(horizontal = 20.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // This 24dp gap sits below the status-bar inset, not below the screen edge.
            Spacer(Modifier.height(24.dp))
            Text(title, color = Palette.text, style = Type.screenTitle)
            Spacer(Modifier.height(10.dp))
            Text(sub, color = Palette.muted, style = Type.body)
        }
    }
}
