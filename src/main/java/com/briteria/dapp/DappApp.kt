package com.briteria.dapp

import android.app.Application
import com.briteria.dapp.autodap.AutoDapService
import com.briteria.dapp.dap.Haptics
import com.briteria.dapp.dap.PlayerHolder
import com.briteria.dapp.data.Repo
import com.briteria.dapp.data.Session
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/** Process-wide singletons: the session store, the repository, the playback holder and haptics. */
class DappApp : Application() {

    lateinit var session: Session
        private set
    lateinit var repo: Repo
        private set
    lateinit var playerHolder: PlayerHolder
        private set
    lateinit var haptics: Haptics
        private set

    /**
     * SupervisorJob keeps one failing child from cancelling the rest of the app-wide coroutines.
     */
    val appScope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    override fun onCreate() {
        super.onCreate()
        // Set first so anything built below can already reach DappApp.instance.
        instance = this
        session = Session(this)
        repo = Repo(session, appScope)
        playerHolder = PlayerHolder(this)
        haptics = Haptics(this)
        AutoDapService.ensureChannels(this)
        // Started only after every singleton it may touch exists.
        repo.start()
        // Keep haptics in step with its setting; enabled unless explicitly turned off.
        appScope.launch {
            session.data.collect { haptics.enabled = it[Session.K.haptics] ?: true }
        }
    }

    /**
     * Only valid after Application.onCreate has run.
     */
    companion object {
        lateinit var instance: DappApp
            private set

        /** Intent extras of the widget and notification launches that MainActivity reads. */
        const val EXTRA_QUICK_DAP = "com.briteria.dapp.extra.QUICK_DAP"
        const val EXTRA_QUICK_DAP_SOURCE = "com.briteria.dapp.extra.QUICK_DAP_SOURCE"
        const val EXTRA_NAVIGATE_TO_TAB = "com.briteria.dapp.extra.NAVIGATE_TO_TAB"
        const val EXTRA_TAB_TARGET = "com.briteria.dapp.extra.TAB_TARGET"
    }
}
