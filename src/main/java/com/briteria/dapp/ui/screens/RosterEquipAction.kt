/*
 * Wraps equipping one owned dapper as a suspendable call that hands it to the repository's equip.
 */
package com.briteria.dapp.ui.screens

import com.briteria.dapp.data.OwnedDapper
import com.briteria.dapp.data.Repo

internal class RosterEquipAction(private val repo: Repo, private val dapper: OwnedDapper) {

    suspend operator fun invoke() {
        repo.equip(dapper)
    }
}
