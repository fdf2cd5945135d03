package com.briteria.dapp.data

import kotlinx.serialization.json.Json

/** The JSON settings shared by the API client and the session store: unknown keys are skipped. */
val lenientJson = Json {
    ignoreUnknownKeys = true
    isLenient = true
    coerceInputValues = true
    encodeDefaults = true
}
