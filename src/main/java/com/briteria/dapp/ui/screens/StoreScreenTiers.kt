/*
 * Adds one lazy-list item with a spaced section label above a horizontally scrolling row of cards,
 * one for each Dapper in sTier, and each card passes its slug to onDapper when tapped.
 */
package com.briteria.dapp.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.briteria.dapp.data.Dapper
import com.briteria.dapp.ui.components.SectionLabel

private fun LazyListScope.storeScreenTiers(
    sTier: List<Dapper>,
    onDapper: (String) -> Unit,
) {
    item {
        Spacer(Modifier.height(24.dp))
        SectionLabel("S-Tier · The co-signs", Modifier.padding(horizontal = 20.dp))
        Spacer(Modifier.height(12.dp))
        LazyRow(
            contentPadding = PaddingValues(horizontal = 20.dp),
            horizontalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            // Keying by slug keeps each card's state when the list reorders, and slugs must be
            // unique within sTier because LazyRow rejects repeated keys.
            items(sTier, key = { it.slug }) { dapper ->
                SCard(dapper) { onDapper(dapper.slug) }
            }
        }
    }
}
