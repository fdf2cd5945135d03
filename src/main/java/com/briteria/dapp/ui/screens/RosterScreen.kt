/*
 * Collects the repo's rotation, drop status, recent pulls and points flows as Compose state and
 * lays them out in one lazy column: a header, an empty notice when the rotation is empty, shelf
 * rows of three, and the drop foot. The reveal and cracking flags are created once here and passed
 * down, so the foot and the overlay share the same state. openRosterBox sets cracking, awaits
 * repo.openDrop, pauses, then writes the result into reveal, and a non-null reveal is what shows
 * the overlay. readyPhrase turns a UTC timestamp into a countdown phrase, and RosterRow rebuilds
 * its own chunk from the full list.
 */
package com.briteria.dapp.ui.screens

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.briteria.dapp.DappApp
import com.briteria.dapp.data.ApiException
import com.briteria.dapp.data.DropResultDto
import com.briteria.dapp.data.LocalCatalog
import com.briteria.dapp.data.OwnedDapper
import com.briteria.dapp.data.Repo
import com.briteria.dapp.ui.components.EmptyState
import com.briteria.dapp.ui.components.PortraitImage
import com.briteria.dapp.ui.components.StageBackground
import com.briteria.dapp.ui.components.TintChip
import com.briteria.dapp.ui.theme.Palette
import com.briteria.dapp.ui.theme.Type
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.CoroutineScope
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
  val rotation = repo.rotation.collectAsState()
  // The header gets the State object itself, while this delegate reads its value, so a change to
  // the rotation list recomposes the screen body.
  val rot by rotation
  val drop = repo.dropStatus.collectAsState()
  val pulls = repo.recentPulls.collectAsState()
  val points = repo.points.collectAsState()

  // Null means no overlay; any non-null result fades the overlay in over 240 ms, and setting it
  // back to null fades it out over 200 ms.
  val reveal = remember { mutableStateOf<DropResultDto?>(null) }
  // Cracking beat between tapping the fixture and the reveal.
  val cracking = remember { mutableStateOf(false) }

  StageBackground(centerFraction = 0.18f) {
    LazyColumn(
      modifier = Modifier.statusBarsPadding(),
      contentPadding = PaddingValues(bottom = 130.dp),
    ) {
      // ── header ──
      item {
        with(RosterHeaderContent(rotation)) { invoke() }
      }

      // An empty rotation chunks into zero rows, so in that case only the header, this notice and
      // the drop foot appear.
      if (rot.isEmpty()) {
        item {
          EmptyRosterItem()
        }
      }

      // ── the shelf ──
      items(rot.chunked(3).size) { row: Int -> RosterRow(row, rot, onDapper, scope, repo) }

      // ── daily drop foot ──
      item {
        // The cracking and reveal states are the same objects that openRosterBox and the reveal
        // overlay read and write.
        WeeklyBoxContent(scope, repo, app, points, drop, cracking, reveal, pulls)
      }
    }

    // ── reveal ──
    AnimatedVisibility(
      visible = reveal.value != null,
      enter = fadeIn(tween(240)),
      exit = fadeOut(tween(200)),
    ) {
      RosterScreenReveal(reveal, onPreview)
    }
  }
}

/**
 * Opens the drop, waits out the cracking beat, then shows the reveal. Runs on the given scope; a
 * second open is refused while one is still cracking.
 */
internal fun openRosterBox(
  scope: CoroutineScope,
  cracking: MutableState<Boolean>,
  repo: Repo,
  app: DappApp,
  reveal: MutableState<DropResultDto?>,
  extra: Boolean,
) {
  // The flag is checked and set on the caller's thread before the coroutine starts, so a second
  // tap before the first finishes returns here without opening another drop.
  if (cracking.value) return
  cracking.value = true
  scope.launch {
    try {
      val res = repo.openDrop(extra)
      // The pause starts only after openDrop returns, so the total wait is network time plus 1.4
      // s.
      delay(1400)
      app.haptics.dropReveal(res.tier)
      reveal.value = res
    } catch (e: ApiException) {
      repo.toast(e.friendly)
    } finally {
      cracking.value = false
    }
  }
}

/** ISO timestamp → phrase such as "in 6h"; "soon" when missing or unreadable. */
internal fun readyPhrase(nextReady: String?): String {
  if (nextReady == null) return "soon"
  return runCatching {
    val fmt = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US)
    fmt.timeZone = TimeZone.getTimeZone("UTC")
    // take(19) keeps exactly the date and time fields the pattern expects and drops any fraction
    // or zone suffix, so the text is always read as UTC whatever offset it carried.
    val then = fmt.parse(nextReady.take(19)) ?: return "soon"
    // Integer division truncates toward zero, and times already past clamp to 0. For example, 90
    // minutes ahead gives 5,400,000 / 3,600,000 = 1, so "in 1h", and 50 hours ahead gives "in 2d
    // 2h".
    val h = ((then.time - System.currentTimeMillis()) / 3_600_000L).coerceAtLeast(0)
    when {
      h < 1  -> "within the hour"
      h < 24 -> "in ${h}h"
      else   -> "in ${h / 24}d ${h % 24}h"
    }
  }.getOrDefault("soon")
}

/** Shown in place of the shelf while the rotation holds nobody. */
@Composable
private fun EmptyRosterItem() {
  EmptyState("Nobody on the books.", "Open the weekly box below, or pick someone up in the store.")
}

/**
 * One shelf row: up to three owned dappers. A tap opens that dapper's profile; a long press puts
 * that copy on deck.
 */
@Composable
private fun RosterRow(
  row: Int,
  rot: List<OwnedDapper>,
  onDapper: (String) -> Unit,
  scope: CoroutineScope,
  repo: Repo,
) {
  // The row index is always below the chunk count, because the item count in RosterScreen comes
  // from the same chunked(3) call.
  val shelf = rot.chunked(3)[row]
  Row(
    Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 6.dp),
    horizontalArrangement = Arrangement.spacedBy(10.dp),
  ) {
    shelf.forEach { owned ->
      Column(
        Modifier
          .weight(1f)
          .clip(RoundedCornerShape(16.dp))
          .combinedClickable(
            onClick = { onDapper(owned.dapper.slug) },
            onLongClick = { scope.launch { RosterEquipAction(repo, owned)() } },
          ),
      ) {
        Box {
          PortraitImage(
            LocalCatalog.portrait(owned.dapper),
            Modifier.fillMaxWidth().aspectRatio(0.78f).clip(RoundedCornerShape(16.dp)),
            owned.dapper.name,
          )
          // The chip marks only the copy whose equipped flag is set, overlaid on the portrait's
          // top-left corner.
          if (owned.equipped) {
            TintChip(
              "On deck",
              Modifier.align(Alignment.TopStart).padding(6.dp),
              bg = Palette.magenta,
              fg = Palette.onMagenta,
            )
          }
        }
        Spacer(Modifier.height(6.dp))
        Text(
          owned.dapper.name,
          style = Type.bodyMedium,
          color = Palette.text,
          maxLines = 1,
          overflow = TextOverflow.Ellipsis,
        )
        // The serial is shown so that several copies of the same dapper can be told apart on the
        // shelf.
        Text("№ ${owned.serial}", style = Type.sub, color = Palette.dim)
      }
    }
    // A short last row keeps its tiles the same width as the full rows above it.
    repeat(3 - shelf.size) { Spacer(Modifier.weight(1f)) }
  }
}
