package com.briteria.dapp.ui.screens

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import com.briteria.dapp.data.Dapper

// One RowCard per dapper; a tap reports that dapper.
internal fun LazyListScope.moreDapperRowItems(
    dappers: List<Dapper>,
    onDapper: (Dapper) -> Unit,
) {
    // Each click lambda captures its own row's dapper, so a tap reports that item even after
    // scrolling.
    items(dappers) { dapper ->
        RowCard(
            dapper,
            onClick = { onDapper(dapper) },
        )
    }
}
