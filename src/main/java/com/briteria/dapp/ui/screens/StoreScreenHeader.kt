/*
 * Adds one lazy-list item that holds the store's title row and a tagline below it, with the title
 * on the left and the points count on the right.
 */
package com.briteria.dapp.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.Text
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.briteria.dapp.ui.theme.Palette
import com.briteria.dapp.ui.theme.Type

private fun LazyListScope.storeScreenHeader(
    points: State<Long>,
) {
    item {
        Row(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp)
                .padding(top = 18.dp, bottom = 4.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text("dApp Store", color = Palette.text, style = Type.screenTitle)
            // The weighted spacer takes all the leftover width, which pushes the points text to
            // the row's end.
            Spacer(Modifier.weight(1f))
            // %,d adds the default locale's grouping separators, so 12345 reads as 12,345 pts in
            // an English locale, and reading points.value here recomposes this text when the
            // points change.
            Text("${"%,d".format(points.value)} pts", color = Palette.muted, style = Type.statSmall)
        }
        Text(
            "More people in your corner.",
            modifier = Modifier.padding(horizontal = 20.dp),
            color = Palette.muted,
            style = Type.body,
        )
    }
}
