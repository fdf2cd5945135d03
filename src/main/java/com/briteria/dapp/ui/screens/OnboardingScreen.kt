/*
 * Runs a three-page onboarding flow: an intro page, a page for picking one dapper from the
 * catalog's standard-issue list, and a sign-in pitch. Two remembered states drive it: the page
 * index and the chosen dapper slug. The bottom bar reads both to draw progress dots, label the
 * main button and move forward. On the last page, both the main button and the "Sign in" link
 * first run finish to store the onboarding flag and the chosen slug, and only then call their
 * callback.
 */
package com.briteria.dapp.ui.screens

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.briteria.dapp.DappApp
import com.briteria.dapp.data.Dapper
import com.briteria.dapp.data.LocalCatalog
import com.briteria.dapp.data.Session
import com.briteria.dapp.ui.components.GlassCard
import com.briteria.dapp.ui.components.MagentaPill
import com.briteria.dapp.ui.components.PortraitImage
import com.briteria.dapp.ui.components.StageBackground
import com.briteria.dapp.ui.theme.Palette
import com.briteria.dapp.ui.theme.Type
import kotlinx.coroutines.launch

@Composable
fun OnboardingScreen(onDone: () -> Unit, onSignIn: () -> Unit) {
    val app = DappApp.instance
    val scope = rememberCoroutineScope()
    // Page index, always 0, 1 or 2: the main button only increments it while it is below 2, and
    // nothing decrements it.
    val step = remember { mutableIntStateOf(0) }
    // Starts on the first standard-issue dapper, so the second page always shows a selection;
    // first() throws if that list is empty.
    val chosen = remember { mutableStateOf(LocalCatalog.standardIssue.first().slug) }

    StageBackground(centerFraction = 0.35f) {
        Column(Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding()
            .padding(horizontal = 26.dp), verticalArrangement = Arrangement.Top) {
            Spacer(Modifier.weight(0.16f))
            // Takes all height left after the top spacer, pushing the button row to the bottom.
            // The entering page slides in from a third of its width to the right and the leaving
            // page slides a third to the left. Because the index only grows, the motion always
            // reads as moving forward.
            AnimatedContent(targetState = step.intValue, modifier = Modifier.weight(1f),
                transitionSpec = {
                    (slideInHorizontally { it / 3 } + fadeIn()) togetherWith
                            (slideOutHorizontally { -it / 3 } + fadeOut())
                }, label = "onboarding") { s ->
                when (s) {
                    0 -> Column {
                        EyebrowText("DAPP")
                        Spacer(Modifier.height(8.dp))
                        Text("Startup\nFrom Scratch", color = Palette.text,
                            style = Type.screenTitle.copy(lineHeight = 42.sp))
                        Spacer(Modifier.height(14.dp))
                        Text("One space where your AI assistants exist as people you drop in to talk with.",
                            color = Palette.muted, style = Type.body)
                    }
                    1 -> Column {
                        Text("Your DAPPER\n— put one on deck.", color = Palette.text,
                            style = Type.screenTitle.copy(lineHeight = 42.sp))
                        Spacer(Modifier.height(14.dp))
                        Text("Tap one on the stage to power it up.", color = Palette.muted, style = Type.body)
                        Spacer(Modifier.height(18.dp))
                        // Each row compares its slug with the shared chosen value, so at most one
                        // row is highlighted. Tapping a row replaces the value rather than
                        // toggling it.
                        LocalCatalog.standardIssue.forEach { d ->
                            DapperListRow(d, selected = chosen.value == d.slug,
                                onClick = { chosen.value = d.slug })
                            Spacer(Modifier.height(10.dp))
                        }
                    }
                    else -> Column {
                        EyebrowText("SIGN IN")
                        Text("Stay Powered\nEverywhere", color = Palette.text,
                            style = Type.screenTitle.copy(lineHeight = 42.sp))
                        Spacer(Modifier.height(18.dp))
                        Text("Why sign in:", color = Palette.muted, style = Type.label)
                        Spacer(Modifier.height(8.dp))
                        Text("•  Your dapper collection follows you across every device",
                            color = Palette.text, style = Type.sub)
                        Text("•  Multiple dapps broadcast together on an Aether",
                            color = Palette.text, style = Type.sub)
                        Spacer(Modifier.height(18.dp))
                        Text("Sign in anytime — you're already in.", color = Palette.muted, style = Type.sub)
                    }
                }
            }
            Row(Modifier.fillMaxWidth().padding(vertical = 18.dp), verticalAlignment = Alignment.CenterVertically) {
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                    // One dot per page; the current page's dot stretches to 18dp. For example, on
                    // page 1 the widths are 6, 18 and 6.
                    repeat(3) { i ->
                        Box(Modifier.size(width = if (i == step.intValue) 18.dp else 6.dp, height = 6.dp)
                            .clip(CircleShape)
                            .background(if (i == step.intValue) Palette.magenta else Palette.faint))
                    }
                }
                Spacer(Modifier.weight(1f))
                // Sign-in option shown on the last step only
                if (step.intValue == 2) {
                    // Launches finish and then onSignIn in the same coroutine, so the flag and the
                    // slug are written before sign-in starts. Unlike the main button, this tap
                    // gives no haptic tick.
                    Text("Sign in", style = Type.label.copy(fontSize = 14.sp), color = Palette.muted,
                        modifier = Modifier.clip(CircleShape)
                            .clickable { scope.launch { finish(app, chosen.value); onSignIn() } }
                            .padding(horizontal = 12.dp, vertical = 10.dp))
                    Spacer(Modifier.size(6.dp))
                }
                MagentaPill(
                    when (step.intValue) {
                        // The middle label uses only the first space-separated word of the chosen
                        // dapper's name. For example, a name "Nova Prime" yields "Put Nova on
                        // deck".
                        0 -> "Continue"; 1 -> "Put ${LocalCatalog.bySlug[chosen.value]?.name?.split(" ")?.first()} on deck"; else -> "Enter dapp."
                    }, height = 50.dp,
                ) {
                    app.haptics.tick()
                    // Below page 2 a tap only advances the page. On page 2 it suspends in finish
                    // until the session edit returns, then calls onDone.
                    if (step.intValue < 2) step.intValue++ else scope.launch { finish(app, chosen.value); onDone() }
                }
            }
        }
    }
}

/**
 * Writes the onboarded flag and the chosen slug together in one edit block. Because it suspends,
 * callers that run navigation after it know the edit block has returned.
 */
internal suspend fun finish(app: DappApp, chosen: String) {
    app.session.edit {
        it[Session.K.onboarded] = true
        it[Session.K.guestEquipped] = chosen
    }
}

/** Small magenta kicker above a page title. */
@Composable
private fun EyebrowText(text: String) {
    Text(text, color = Palette.magenta, style = Type.sectionLabel)
}

/** One pickable dapper; the selected one gets a magenta border. */
@Composable
private fun DapperListRow(d: Dapper, selected: Boolean, onClick: () -> Unit) {
    // The border uses the same 18dp rounded shape as the card corner, so the outline follows the
    // card's edge. The selected row also gets the brighter cardHigh fill.
    GlassCard(
        Modifier.fillMaxWidth()
            .border(1.dp, if (selected) Palette.magenta else Palette.hairline, RoundedCornerShape(18.dp)),
        corner = 18.dp,
        fill = if (selected) Palette.cardHigh else Palette.card,
        onClick = onClick,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            PortraitImage(LocalCatalog.portrait(d), Modifier.size(width = 64.dp, height = 76.dp), contentDescription = d.name)
            Column(Modifier.weight(1f).padding(horizontal = 14.dp, vertical = 10.dp)) {
                Text(d.name, color = Palette.text, style = Type.bodyMedium.copy(fontSize = 16.sp))
                // Falls back to the tier label when the dapper has no specialty.
                Text(d.specialty ?: Palette.tierLabel(d.tier), color = Palette.muted, style = Type.sub)
            }
            if (selected) {
                // The trailing magenta dot is drawn only on the selected row, in addition to its
                // border.
                Box(Modifier.padding(end = 16.dp).size(10.dp).clip(CircleShape).background(Palette.magenta))
            }
        }
    }
}
