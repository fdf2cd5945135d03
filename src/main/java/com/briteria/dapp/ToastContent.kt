/*
 * Renders the current toast message as padded text in the app's body style and text colour.
 */
package com.briteria.dapp

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.briteria.dapp.ui.theme.Palette
import com.briteria.dapp.ui.theme.Type

@Composable
internal fun ToastContent(toast: MutableState<String?>) {
    // A null value shows an empty string, and reading toast.value here makes the text recompose
    // whenever that state changes.
    Text(
        text = toast.value ?: "",
        modifier = Modifier.padding(horizontal = 18.dp, vertical = 11.dp),
        style = Type.bodyMedium,
        color = Palette.text,
    )
}
