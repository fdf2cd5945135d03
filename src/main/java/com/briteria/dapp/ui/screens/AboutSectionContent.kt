/*
 * Renders the About panel: the app version with an update-check link, a note on where updates come
 * from, links to the releases list and the manifesto, and a usage disclaimer. The update check is
 * driven by the caller-owned checkingUpdate flag. A click sets the flag, which disables the link
 * and switches its label to "Checking…". It then launches checkUpdateAction in the caller's scope
 * with that same flag.
 */
package com.briteria.dapp.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.briteria.dapp.BuildConfig
import com.briteria.dapp.data.Repo
import com.briteria.dapp.ui.theme.Palette
import com.briteria.dapp.ui.theme.Type

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun AboutSectionContent(
    onReleases: () -> Unit,
    onManifesto: () -> Unit,
    scope: CoroutineScope,
    repo: Repo,
    checkingUpdate: MutableState<Boolean>,
) {
    Column(
        Modifier
            .padding(18.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("dapp. ${BuildConfig.VERSION_NAME}", color = Palette.text, style = Type.bodyMedium)
            // Weight 1f takes all leftover row width, pushing the update link to the right edge
            // whatever the version string's length.
            Spacer(Modifier.weight(1f))
            Text(
                if (checkingUpdate.value) "Checking…" else "Check for updates",
                color = Palette.magentaBright,
                style = Type.label.copy(fontSize = 13.sp),
                modifier = Modifier.clickable(enabled = !checkingUpdate.value) {
                    // The flag is set synchronously, before the coroutine starts, so a quick
                    // second tap is already blocked by enabled = false. The link stays disabled
                    // until something sets the shared state back to false.
                    checkingUpdate.value = true
                    scope.launch { checkUpdateAction(repo, checkingUpdate) }
                },
            )
        }
        Text(
            "Updates come straight from releases.example. New cuts announce themselves.",
            color = Palette.dim, style = Type.sub.copy(fontSize = 12.5.sp),
        )
        Spacer(Modifier.height(10.dp))
        // Navigation is left to the caller's callback; this composable holds no navigation state
        // of its own.
        Text("The pressings — every release", color = Palette.magentaBright, style = Type.label.copy(fontSize = 13.sp),
            modifier = Modifier.clickable { onReleases() })
        Spacer(Modifier.height(12.dp))
        Text(
            "dapp. is entertainment and social-confidence support, not medical care. " +
                "The dappers are fictional. The daps are real. " +
                "The mic belongs to you: Auto Dap runs on-device and keeps no recordings.",
            color = Palette.muted, style = Type.sub,
        )
        Spacer(Modifier.height(12.dp))
        Text("The manifesto", color = Palette.magentaBright, style = Type.label.copy(fontSize = 14.sp),
            modifier = Modifier.clickable { onManifesto() })
    }
}
