package com.briteria.dapp.system

import android.content.Context
import androidx.datastore.preferences.core.Preferences
import com.briteria.dapp.BuildConfig
import com.briteria.dapp.DappApp
import com.briteria.dapp.data.Session
import com.briteria.dapp.ui.screens.IndexResponse
import com.briteria.dapp.ui.screens.ReleaseRow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * In-app update checks against /api/releases/index. The newest known release is kept in the
 * session, so the Home card survives restarts without a network call.
 */
object UpdateManager {

    /** [release] is the newest known release when it is newer than this build and not dismissed. */
    data class UpdateState(val release: ReleaseRow? = null)

    private val _state = MutableStateFlow(UpdateState())
    val state: StateFlow<UpdateState> = _state.asStateFlow()

    /** Unforced checks within this long of the last one answer from the session. */
    private const val MIN_INTERVAL_MS = 15 * 60_000L

    /**
     * Returns the newest release row, or null when none is known. A failed request answers with
     * the last known release.
     */
    suspend fun check(force: Boolean): ReleaseRow? {
        val session = DappApp.instance.session
        val p = session.snapshot()
        val last = p[Session.K.lastUpdateCheck] ?: 0L
        if (!force && System.currentTimeMillis() - last < MIN_INTERVAL_MS) return publish(p)
        val newest = runCatching {
            DappApp.instance.repo.api.get("/api/releases/index", IndexResponse.serializer())
        }.getOrNull()?.releases?.maxByOrNull { it.version_code }
            ?: return publish(p)
        session.edit {
            it[Session.K.lastUpdateCheck] = System.currentTimeMillis()
            it[Session.K.knownLatestCode] = newest.version_code
            it[Session.K.knownLatestName] = newest.version_name
            if (newest.notes == null) it.remove(Session.K.knownLatestNotes)
            else it[Session.K.knownLatestNotes] = newest.notes
        }
        return publish(session.snapshot())
    }

    /** Runs [check] on the app scope, so it outlives the caller. */
    fun checkSoon(context: Context) {
        DappApp.instance.appScope.launch { check(false) }
    }

    /** Hides the Home card for [code] until a newer release is known. */
    suspend fun dismiss(code: Int) {
        val session = DappApp.instance.session
        session.edit { it[Session.K.dismissedUpdateCode] = code }
        publish(session.snapshot())
    }

    /** Reads the known release from the session and updates [state]. */
    private fun publish(p: Preferences): ReleaseRow? {
        val code = p[Session.K.knownLatestCode]
        if (code == null) {
            _state.value = UpdateState()
            return null
        }
        val known = ReleaseRow(
            version_name = p[Session.K.knownLatestName] ?: "",
            version_code = code,
            notes = p[Session.K.knownLatestNotes],
        )
        val show = code > BuildConfig.VERSION_CODE && code != p[Session.K.dismissedUpdateCode]
        _state.value = UpdateState(if (show) known else null)
        return known
    }
}
