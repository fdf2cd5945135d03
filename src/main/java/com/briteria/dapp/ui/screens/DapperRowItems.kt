package com.briteria.dapp.ui.screens

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import com.briteria.dapp.data.Dapper

// One RowCard per dapper; a tap reports that dapper.
internal fun LazyListScope.dapperRowItems(
    dappers: List<Dapper>,
    onDapper: (Dapper) -> Unit,
) {
    // With no key given, rows are identified by list position; an empty list adds no rows.
    items(dappers) { dapper ->
        RowCard(
            dapper,
            onClick = { onDapper(dapper) },
        )
    }
}
