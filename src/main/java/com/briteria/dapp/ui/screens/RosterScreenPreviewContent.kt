/*
 * Shows a full-screen overlay that reveals a drop result held in a shared MutableState, and
 * dismisses it by clearing that state. RosterScreenReveal reads the result, draws a backdrop,
 * scales RosterScreenPreviewBody in, adds an orchid line when flagged and offers two buttons. Both
 * buttons set the state to null. Preview also hands the dapper's slug to the caller's callback.
 * RosterScreenPreviewBody turns the catalog row into a dapper through LocalCatalog and lays out
 * the tier label, portrait, name, optional alias and serial.
 */
package com.briteria.dapp.ui.screens

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.animation.core.tween
import androidx.compose.animation.scaleIn
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.briteria.dapp.data.DropResultDto
import com.briteria.dapp.data.LocalCatalog
import com.briteria.dapp.ui.components.PortraitImage
import com.briteria.dapp.ui.components.GhostPill
import com.briteria.dapp.ui.components.MagentaPill
import com.briteria.dapp.ui.theme.Palette
import com.briteria.dapp.ui.theme.Type
import java.util.Locale

@Composable
internal fun AnimatedVisibilityScope.RosterScreenReveal(
    reveal: MutableState<DropResultDto?>,
    onPreview: (String) -> Unit
) {
    // A null value means no pending reveal, so nothing is drawn. Setting the state to null from a
    // button recomposes this function, and the overlay then disappears.
    val dto = reveal.value ?: return
    // The tier colour is computed once and passed down, so the label and portrait border match.
    val tierColor = Palette.tierColor(dto.tier)

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xFB060D16))
            .clickable(enabled = false) {},
        contentAlignment = Alignment.Center
    ) {
        Column(
            modifier = Modifier.padding(horizontal = 34.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Starts hidden and targets shown, so the 380 ms scale-in plays when this block enters
            // composition, not on later recompositions.
            AnimatedVisibility(
                visibleState = remember { MutableTransitionState(false).apply { targetState = true } },
                enter = scaleIn(animationSpec = tween(380))
            ) {
                RosterScreenPreviewBody(dto, tierColor)
            }

            // The orchid line appears only for near-miss results. It sits between the animated
            // body and the buttons.
            if (dto.orchid_near_miss) {
                Spacer(Modifier.height(16.dp))
                Text(
                    text = "The orchid stirred. It noted your name.",
                    color = Palette.orchid,
                    style = Type.pull.copy(fontSize = 18.sp)
                )
            }

            Spacer(Modifier.height(22.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                // The state is cleared before the callback runs. The slug comes from the captured
                // dto, so clearing the state does not affect the value passed on.
                GhostPill(
                    text = "Preview",
                    onClick = {
                        reveal.value = null // dismiss overlay
                        onPreview(dto.dapper.slug)
                    }
                )
                // This button only dismisses and never calls onPreview.
                MagentaPill(
                    text = "Take it",
                    onClick = { reveal.value = null }
                )
            }
        }
    }
}

/** The pulled dapper: portrait, tier, name and serial, all keyed to the tier colour. */
@Composable
private fun RosterScreenPreviewBody(dto: DropResultDto, tierColor: Color) {
    // The catalog row is converted once here and reused for the portrait, name and alias.
    val dapper = LocalCatalog.fromCatalogRow(dto.dapper)
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Text(
            Palette.tierLabel(dto.tier).uppercase(Locale.US),
            color = tierColor,
            style = Type.sectionLabel,
        )
        Spacer(Modifier.height(14.dp))
        PortraitImage(
            LocalCatalog.portrait(dapper),
            Modifier
                .size(width = 190.dp, height = 240.dp)
                .clip(RoundedCornerShape(22.dp))
                .border(2.dp, tierColor, RoundedCornerShape(22.dp)),
            dapper.name,
        )
        Spacer(Modifier.height(16.dp))
        Text(dapper.name, color = Palette.text, style = Type.marquee.copy(fontSize = 30.sp))
        // The alias is optional. When it is null, no line and no extra space are drawn, so the
        // serial follows the name directly.
        dapper.displayAlias?.let {
            Text(it, color = Palette.magentaBright, style = Type.pull.copy(fontSize = 18.sp))
        }
        Spacer(Modifier.height(6.dp))
        // The serial is printed as is, after the numero sign.
        Text("№ ${dto.serial}", color = Palette.muted, style = Type.statSmall)
    }
}
