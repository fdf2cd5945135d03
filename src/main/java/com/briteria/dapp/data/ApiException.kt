package com.briteria.dapp.data

/** A failed API call: [error] is the server's error string (or "offline" / "http_<code>"), [code] the HTTP status, 0 offline. */
class ApiException(val error: String, val code: Int) : Exception(error) {
    /** The text shown to the user for this error. */
    val friendly: String
        get() = when (error) {
            "offline" -> "Offline. Check your connection."
            "unauthorized" -> "Signed out. Sign in again."
            "insufficient_points" -> "Not enough points."
            "drop_not_ready" -> "The box isn't ready yet."
            "bad_code" -> "That code didn't take."
            "code_expired" -> "Code expired. Cut a fresh one from the console."
            "not_found" -> "Not found."
            else -> if (code >= 500) "The server tripped. Try again." else "Something went wrong ($error)."
        }
}
