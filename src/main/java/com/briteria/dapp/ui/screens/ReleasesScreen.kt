package com.briteria.dapp.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.briteria.dapp.DappApp
import com.briteria.dapp.ui.components.MonoText
import com.briteria.dapp.ui.components.NineText
import com.briteria.dapp.ui.components.StageBackground
import com.briteria.dapp.ui.theme.AqueousEmerald
import com.briteria.dapp.ui.theme.StageWhite
import com.briteria.dapp.ui.theme.StageWhite30
import com.briteria.dapp.ui.theme.StageWhite55

/**
 * THE PRESSINGS. Lists the catalog read from /api/releases/index; shows an error line if the
 * request fails and a placeholder while it is loading or when the catalog is empty.
 */
@Composable
fun ReleasesScreen(onBack: () -> Unit) {
    val app = DappApp.instance
    // Null means no response yet, which is kept apart from an empty catalog.
    var rows by remember { mutableStateOf<List<ReleaseRow>?>(null) }
    var failed by remember { mutableStateOf(false) }

    // Keyed on Unit, so the request runs once when the screen enters composition and is not
    // retried on recomposition.
    LaunchedEffect(Unit) {
        // Any exception from the request sets failed and leaves rows untouched.
        runCatching {
            app.repo.api.get("/api/releases/index", IndexResponse.serializer())
        }.onSuccess { rows = it.releases }
            .onFailure { failed = true }
    }

    StageBackground(Modifier, 0.12f) {
        Column(modifier = Modifier.statusBarsPadding()) {
            ScreenHeader("The pressings", "Every cut that shipped.", onBack)
            LazyColumn(contentPadding = PaddingValues(start = 20.dp, end = 20.dp, top = 16.dp, bottom = 60.dp)) {
                // Failure is checked first because a failed request leaves rows null, which would
                // otherwise show the loading line forever.
                if (failed) item { NineText("COULDN'T READ THE CATALOG.", color = AqueousEmerald) }
                else if (rows == null) item { NineText("TUNING IN…", color = StageWhite30) }
                else if (rows!!.isEmpty()) item { NineText("THE CATALOG IS EMPTY.", color = StageWhite30) }
                else items(rows!!.size) { index ->
                    val r = rows!![index]
                    Row(modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp)) {
                        // Weight 1 takes the width the arrow leaves, so the arrow stays at the
                        // row's end.
                        Column(modifier = Modifier.weight(1f)) {
                            // A missing title shows "?", and a missing artist leaves a blank line.
                            MonoText(r.title?.uppercase() ?: "?", color = StageWhite, fontSizeSp = 13f)
                            NineText(r.artist?.uppercase() ?: "", color = StageWhite55, fontSizeSp = 10f)
                        }
                        NineText("→", color = StageWhite30)
                    }
                }
            }
        }
    }
}
