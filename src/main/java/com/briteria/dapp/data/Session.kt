package com.briteria.dapp.data

import android.content.Context
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer

val CountMapSerializer = MapSerializer(String.serializer(), Int.serializer())

/**
 * Top-level delegate keeps one store per process for this file name.
 */
private val Context.store by preferencesDataStore(name = "dapp_session")
