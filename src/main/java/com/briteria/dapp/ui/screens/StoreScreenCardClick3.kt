/*
 * Calling this object forwards the stored dapper's slug to the onDapper callback.
 */
package com.briteria.dapp.ui.screens

import com.briteria.dapp.data.Dapper

private class StoreScreenCardClick3(
    private val onDapper: (String) -> Unit,
    private val dapper: Dapper,
) : () -> Unit {
    override fun invoke() {
        onDapper(dapper.slug)
    }
}
