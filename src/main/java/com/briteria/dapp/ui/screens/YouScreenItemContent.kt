package com.briteria.dapp.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.briteria.dapp.data.ApiUser
import com.briteria.dapp.ui.components.GlassCard
import com.briteria.dapp.ui.components.MagentaPill
import com.briteria.dapp.ui.components.TintChip
import com.briteria.dapp.ui.theme.Palette
import com.briteria.dapp.ui.theme.Type

/**
 * Header item of the "You" screen: the user's handle, sync status, stat chips and,
 * while not signed in, a sign-in card. The states are read inside the item so that
 * only this item recomposes when they change.
 */
@Composable
internal fun LazyItemScope.YouScreenItemContent(
    userState: State<ApiUser?>,
    authedState: State<Boolean>,
    pointsState: State<Long>,
    streakState: State<Int>,
    servedState: State<Int>,
    onSignIn: () -> Unit,
) {
    Column(
        Modifier
            .padding(horizontal = 20.dp)
    ) {
        Spacer(Modifier.height(18.dp))
        // A null user falls back to "@you". The handle is kept to one line and ellipsized, because
        // the 52sp display size leaves little width.
        Text(
            text = "@" + (userState.value?.handle ?: "you"),
            style = Type.marquee.copy(fontSize = 52.sp, lineHeight = 52.sp),
            color = Palette.text,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        Spacer(Modifier.height(6.dp))
        // This line follows the auth flag alone, so it can say "Synced" while the user is still
        // null.
        Text(
            if (authedState.value) "Synced. The rotation follows you." else "Field mode. Everything lives on this phone.",
            style = Type.body,
            color = Palette.muted,
        )

        Spacer(Modifier.height(16.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The format groups thousands with the default locale's separator, so 12345 renders as
            // "12,345 pts" in an English locale.
            TintChip(text = "%,d pts".format(pointsState.value), fg = Palette.text)
            // No day chip appears for a zero or negative streak, so the row then holds only points
            // and served.
            if (streakState.value > 0) TintChip("Day ${streakState.value}", bg = Palette.gold.copy(alpha = 0.12f), fg = Palette.gold)
            TintChip("${servedState.value} daps served", bg = Palette.mint.copy(alpha = 0.10f), fg = Palette.mint)
        }

        // Sign-in value prop — only when not already authed.
        if (!authedState.value) {
            Spacer(Modifier.height(18.dp))
            GlassCard(modifier = Modifier.fillMaxWidth(), corner = 20.dp) {
                SignInCard(onSignIn = onSignIn)
            }
        }
    }
}

/** Why sign in, and the way in. Signing in is optional; the pill hands off to the sign-in screen. */
@Composable
private fun SignInCard(onSignIn: () -> Unit) {
    Column(Modifier.padding(20.dp)) {
        Text("Take the rotation with you.", style = Type.cardTitle, color = Palette.text)
        Spacer(Modifier.height(4.dp))
        Text(
            "Sign in and your dappers, points and streak sync across phones. The daps work either way.",
            style = Type.sub,
            color = Palette.muted,
        )
        Spacer(Modifier.height(14.dp))
        MagentaPill("Sign in", Modifier.fillMaxWidth(), height = 46.dp, onClick = onSignIn)
    }
}
