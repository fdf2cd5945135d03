package com.briteria.dapp.data

import androidx.compose.ui.graphics.Color

/**
 * How a Dapper's face is drawn: bundled art ([Asset]), initials on a coloured chip ([Monogram]),
 * or a remote image ([Remote]).
 */
sealed interface Portrait {
    /** Art identified by [key]. */
    data class Asset(val key: String) : Portrait

    /** [initials] on a tile in [color]. */
    data class Monogram(val initials: String, val color: Color) : Portrait

    /** Art loaded from [url]; [fallbackInitials] may be shown instead. */
    data class Remote(val url: String, val fallbackInitials: String = "") : Portrait
}
