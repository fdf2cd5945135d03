package com.briteria.dapp.ui.screens

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.briteria.dapp.DappApp
import com.briteria.dapp.ui.components.StageBackground
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Roster screen: a header, the owned dappers shelved in rows of three,
 * the daily drop foot, and the drop reveal overlay.
 */
@Composable
fun RosterScreen(
  onDapper: (String) -> Unit,
  onPreview: (String) -> Unit,
) {
  val app = DappApp.instance
  val repo = app.repo
  val scope = rememberCoroutineScope()
  val rot by repo.rotation.collectAsState()
  val drop by repo.dropStatus.collectAsState()
  val pulls by repo.recentPulls.collectAsState()
  val me by repo.points.collectAsState()

  var reveal by remember { mutableStateOf<com.briteria.dapp.data.DropResultDto?>(null) }
  // Cracking beat between tapping the fixture and the reveal.
  var cracking by remember { mutableStateOf(false) }

  // Opens the drop, waits out the cracking beat, then shows the reveal.
  fun open(extra: Boolean) {
    // Blocks a second open while one is still cracking, so repeated taps start only one request.
    if (cracking) return
    cracking = true
    scope.launch {
      try {
        val res = repo.openDrop(extra)
        // The pause starts only after openDrop returns, so the reveal comes at least 1400 ms after
        // the server answer, not after the tap.
        delay(1400)
        app.haptics.dropReveal(res.tier)
        reveal = res
      } catch (e: com.briteria.dapp.data.ApiException) {
        repo.toast(e.friendly)
      } finally {
        // Runs on success, API error, any other exception or cancellation, so the fixture never
        // stays stuck cracking.
        cracking = false
      }
    }
  }

  StageBackground(vignette = 0.18f) {
    LazyColumn(
      modifier = Modifier.statusBarsPadding(),
      contentPadding = androidx.compose.foundation.layout.PaddingValues(bottom = 130.dp),
    ) {
      // ── header ──
      item {
        RosterHeader(rot)
      }

      if (rot.isEmpty()) {
        item {
          EmptyRosterItem()
        }
      }

      // ── the shelf ──
      items(rot.chunked(3).size) { row: Int -> RosterRow(row, rot, onDapper, scope, repo) }

      // ── daily drop foot ──
      item {
        RosterFooter(me, drop, cracking, pulls, onOpen = { extra -> open(extra) })
      }
    }

    // ── reveal ──
    AnimatedVisibility(
      visible = reveal != null,
      enter = fadeIn(tween(240)),
      exit = fadeOut(tween(200)),
    ) {
      RosterReveal(reveal, onPreview)
    }
  }
}

/** ISO timestamp → phrase such as "in 6h"; "soon" when missing or unreadable. */
private fun readyPhrase(nextReady: String?): String {
  if (nextReady == null) return "soon"
  return runCatching {
    val fmt = java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", java.util.Locale.US)
    fmt.timeZone = java.util.TimeZone.getTimeZone("UTC")
    // Keeps only the first 19 characters, cutting off any fractional seconds or zone suffix the
    // pattern cannot parse.
    val then = fmt.parse(nextReady.take(19)) ?: return "soon"
    // Whole hours, truncated; past times clamp to zero. A gap of 30 hours reads "in 1d 6h".
    val h = ((then.time - System.currentTimeMillis()) / 3_600_000L).coerceAtLeast(0)
    when {
      h < 1  -> "within the hour"
      h < 24 -> "in ${h}h"
      else   -> "in ${h / 24}d ${h % 24}h"
    }
  }.getOrDefault("soon")
}
