/*
 * Applies each emitted preferences snapshot to the repository. It fills the telemetry settings,
 * token, signed-in flag, cached user, daps served and bomb log. It then chooses where points,
 * streak and check-in state come from: the stored guest values when no token is saved, or the
 * decoded user when one is.
 */
package com.briteria.dapp.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

internal class RepoStartCollector(private val repo: Repo) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // telemetry preference hydrates first
        repo.telemetry.installId = value[Session.K.installId]
        // A missing telemetry flag counts as enabled; only a stored false turns telemetry off.
        repo.telemetry.enabled = value[Session.K.telemetryOn] != false
        repo.token = value[Session.K.token]
        repo._authed.value = repo.token != null
        val u = repo.session.decodeUser(value)
        repo._user.value = u
        repo._dapsServed.value = value[Session.K.dapsServed] ?: 0
        repo._bombLog.value = repo.session.decodeBombLog(value)
        if (repo.token == null) {
            // guest: hydrate the offline engine
            repo._points.value = value[Session.K.guestPoints] ?: 500L
            repo._streak.value = value[Session.K.guestStreak] ?: 0
            repo._checkedInToday.value =
                value[Session.K.guestLastCheckin] == repo.today()
            repo._ledger.value = repo.session.decodeLedger(value)
            repo._rotation.value = repo.guestRotation(value)
            repo._catalog.value = repo.guestCatalog(value)
            repo._dropStatus.value = repo.guestDropStatus(value)
        } else if (u != null) {
            repo._points.value = u.points_balance
            repo._streak.value = u.streak_days
            repo._checkedInToday.value = u.last_checkin_on == repo.today()
        }
    }
}
