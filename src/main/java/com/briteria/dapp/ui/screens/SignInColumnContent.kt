/*
 * Shows a signed-in account panel in Jetpack Compose, built from the user held in a State, with a
 * handle title, an optional email, a note and a sign-out button. The button launches on the
 * supplied scope, runs repo.signOut(), then calls onBack, so navigation waits for sign-out to
 * return.
 */
package com.briteria.dapp.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.briteria.dapp.data.ApiUser
import com.briteria.dapp.data.Repo
import com.briteria.dapp.ui.components.GhostPill
import com.briteria.dapp.ui.theme.Palette
import com.briteria.dapp.ui.theme.Type
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class SignInColumnContent(private val scope: CoroutineScope, private val repo: Repo, private val onBack: () -> Unit, private val userState: State<ApiUser?>) {
    @Composable
    fun Content() {
        Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            // Reading userState.value during composition makes this Column recompose when the user
            // changes; a null user gives the fallback title and no email.
            val u = userState.value
            Text(u?.handle?.let { "@$it" } ?: "This account", style = Type.cardTitle.copy(fontSize = 22.sp), color = Palette.text)
            // The email and its 4dp spacer appear only when email is non-null.
            u?.email?.let {
                Spacer(Modifier.height(4.dp))
                Text(it, color = Palette.muted, style = Type.sub)
            }
            Spacer(Modifier.height(14.dp))
            Text("Daps, drops, points and the rotation sync to syncsite.example. Nothing else to do here.", color = Palette.dim, style = Type.sub)
            Spacer(Modifier.height(16.dp))
            // If signOut throws, onBack is skipped, because both run in order in one coroutine.
            GhostPill("Sign out", height = 46.dp, onClick = { scope.launch { repo.signOut(); onBack() } })
        }
    }
}
