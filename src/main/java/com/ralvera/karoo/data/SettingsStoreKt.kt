@file:JvmName("SettingsStoreKt")

package com.ralvera.karoo.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/**
 * Top-level so the process holds a single DataStore for this file.
 */
val Context.ralveRaSettingsDataStore: DataStore<Preferences> by preferencesDataStore(name = "ralvera_settings")
