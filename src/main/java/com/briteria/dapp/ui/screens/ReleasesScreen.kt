/*
 * Fetches the release catalog once and renders it as a scrolling list. One composable state
 * distinguishes loading, failure, empty and populated, and the list shows exactly one of these.
 * The two private helpers wrap Text with the theme's label or section-label style at a
 * caller-chosen font size.
 */
package com.briteria.dapp.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.briteria.dapp.DappApp
import com.briteria.dapp.ui.components.StageBackground
import com.briteria.dapp.ui.theme.Palette
import com.briteria.dapp.ui.theme.Type

/**
 * THE PRESSINGS. Lists the catalog read from /api/releases/index; shows an error line if the
 * request fails and a placeholder while it is loading or when the catalog is empty.
 */
@Composable
fun ReleasesScreen(onBack: () -> Unit) {
    val app = DappApp.instance
    // Null means the request hasn't finished; an empty list means the catalog loaded with no
    // entries.
    var rows by remember { mutableStateOf<List<ReleaseRow>?>(null) }
    var failed by remember { mutableStateOf(false) }

    // Keyed on Unit, so the fetch runs once when the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) {
        // Any exception from the request becomes failed = true; on success the response's releases
        // list replaces null.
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
                // otherwise show the loading text forever.
                if (failed) item { StatusText("COULDN'T READ THE CATALOG.", color = Palette.negative) }
                else if (rows == null) item { StatusText("TUNING IN…", color = Palette.dim) }
                else if (rows!!.isEmpty()) item { StatusText("THE CATALOG IS EMPTY.", color = Palette.dim) }
                else items(rows!!.size) { index ->
                    val r = rows!![index]
                    // The text column takes weight 1f, so it fills the width left over and pushes
                    // the arrow to the row's end.
                    Row(modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp)) {
                        Column(modifier = Modifier.weight(1f)) {
                            // A missing version name shows "?", and missing notes leave a blank line.
                            ReleaseNameText(r.version_name.uppercase().ifEmpty { "?" }, color = Palette.text, fontSizeSp = 13f)
                            StatusText(r.notes?.uppercase() ?: "", color = Palette.muted, fontSizeSp = 10f)
                        }
                        StatusText("→", color = Palette.dim)
                    }
                }
            }
        }
    }
}

/** A release name line. */
@Composable
private fun ReleaseNameText(text: String, color: Color, fontSizeSp: Float = 13f) {
    // Copies the theme label style and overrides only its font size.
    Text(text, color = color, style = Type.label.copy(fontSize = fontSizeSp.sp))
}

/** A small caps status line. */
@Composable
private fun StatusText(text: String, color: Color, fontSizeSp: Float = 11f) {
    // Same as above with the section-label style and a default size of 11.
    Text(text, color = color, style = Type.sectionLabel.copy(fontSize = fontSizeSp.sp))
}
