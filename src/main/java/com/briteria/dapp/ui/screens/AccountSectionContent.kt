/*
 * Renders the account block of a settings screen and picks a branch from authed. When signed in,
 * it shows the user's email, handle and plan, and a sign-out action that runs signOutFromSettings
 * with repo. Otherwise it shows a field-mode note and a sign-in action that only calls the
 * caller's onSignIn.
 */
package com.briteria.dapp.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.briteria.dapp.data.ApiUser
import com.briteria.dapp.data.Repo
import com.briteria.dapp.ui.theme.Palette
import com.briteria.dapp.ui.theme.Type

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun AccountSectionContent(
    scope: CoroutineScope,
    repo: Repo,
    onSignIn: () -> Unit,
    authed: State<Boolean>,
    currentUser: State<ApiUser?>,
) {
    Column(Modifier.padding(18.dp)) {
        // Reading authed and currentUser through State during composition makes the column
        // recompose when either changes, so signing in or out swaps the branches.
        if (authed.value) {
            Text(currentUser.value?.email ?: "", color = Palette.text, style = Type.bodyMedium)
            // A null user or missing handle leaves just "@". Only plan "plus" shows dapp.plus, and
            // anything else, null included, shows Free; for example, handle "ana" with plan "plus"
            // gives "@ana · dapp.plus".
            Text("@${currentUser.value?.handle ?: ""} · ${if (currentUser.value?.plan == "plus") "dapp.plus" else "Free"}",
                color = Palette.muted, style = Type.sub)
            Spacer(Modifier.height(12.dp))
            // Each tap launches its own signOutFromSettings coroutine in the caller's scope, not in a
            // composition-bound one.
            Text("Sign out", style = Type.label.copy(fontSize = 14.sp), color = Palette.negative,
                modifier = Modifier.clickable { scope.launch { signOutFromSettings(repo) } })
        } else {
            Text("Field mode", color = Palette.text, style = Type.bodyMedium)
            Text("Everything lives on this phone until you sign in.", color = Palette.muted, style = Type.sub)
            Spacer(Modifier.height(12.dp))
            // This branch does no repo work itself, so what signing in involves is left to
            // onSignIn.
            Text("Sign in", style = Type.label.copy(fontSize = 14.sp), color = Palette.magentaBright,
                modifier = Modifier.clickable { onSignIn() })
        }
    }
}
