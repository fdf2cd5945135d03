package com.briteria.dapp.system

import android.app.Activity
import android.content.Context
import android.content.Intent
import com.briteria.dapp.data.Dapper

/** Shares a dap receipt through the system share sheet. */
object ShareCard {

    /** Sends the receipt as plain text; [served] is the count printed on it. */
    fun shareReceipt(context: Context, dapper: Dapper, served: Int) {
        val text = "Dapped up by ${dapper.name}" +
            (dapper.alias?.let { " “$it”" } ?: "") +
            ". Daps served: $served. — dapp."
        val send = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_TEXT, text)
        }
        val chooser = Intent.createChooser(send, "Print the receipt")
        // Needed when the context is not an Activity.
        if (context !is Activity) chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(chooser)
    }
}
