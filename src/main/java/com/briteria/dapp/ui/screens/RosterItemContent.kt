package com.briteria.dapp.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.briteria.dapp.data.OwnedDapper
import com.briteria.dapp.ui.components.SectionLabel
import com.briteria.dapp.ui.theme.Palette
import com.briteria.dapp.ui.theme.Type

/**
 * Header item for the roster list. It holds the State rather than the list so the count is read
 * during composition.
 */
internal class RosterItemContent(private val rotation: State<List<OwnedDapper>>) {

    @Composable
    operator fun LazyItemScope.invoke() {
        Column(Modifier.padding(horizontal = 20.dp)) {
            Spacer(Modifier.height(18.dp))
            Text("Roster", style = Type.screenTitle, color = Palette.text)
            Spacer(Modifier.height(4.dp))
            Text("Signed. On call.", style = Type.body, color = Palette.muted)
            Spacer(Modifier.height(22.dp))
            // Reading rotation.value here makes this item recompose when the list changes. An
            // empty list shows 0.
            SectionLabel("On the books · ${rotation.value.size}")
            Spacer(Modifier.height(12.dp))
        }
    }
}
