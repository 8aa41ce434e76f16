/*
 * Persists three user settings in a Preferences DataStore and exposes them as a Flow of
 * RalveRaSettings. Readers collect settings, which turns each stored snapshot into a settings
 * object and fills in defaults for missing keys. The setters edit the same store after clamping or
 * trimming their input, and their writes reach collectors through settings.
 */
package com.ralvera.karoo.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.emptyPreferences
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import java.io.IOException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.map

/**
 * The delegate gives one DataStore per process for this file name, so every SettingsStore instance
 * reads and writes the same data.
 */
val Context.ralveRaSettingsDataStore: DataStore<Preferences> by preferencesDataStore(name = "ralvera_settings")

class SettingsStore(private val context: Context) {
    val settings: Flow<RalveRaSettings> = context.ralveRaSettingsDataStore.data
        // An unreadable store falls back to the defaults below
        .catch { exception ->
            if (exception is IOException) {
                emit(emptyPreferences())
            } else {
                // Errors other than IOException reach the collector and end the flow.
                throw exception
            }
        }
        .map { preferences ->
            RalveRaSettings(
                maxFeedLines = preferences[Keys.MAX_FEED_LINES] ?: 5,
                alarmTimeSeconds = preferences[Keys.ALARM_TIME_SECONDS] ?: 10,
                deviceToken = preferences[Keys.DEVICE_TOKEN].orEmpty()
            )
        }

    // Out-of-range input is clamped rather than rejected, so 0 is stored as 1 and 150 as 99.
    suspend fun setMaxFeedLines(value: Int) {
        context.ralveRaSettingsDataStore.edit { preferences ->
            preferences[Keys.MAX_FEED_LINES] = value.coerceIn(1, 99)
        }
    }

    // Input is clamped to 1–300, so 500 is stored as 300.
    suspend fun setAlarmTimeSeconds(value: Int) {
        context.ralveRaSettingsDataStore.edit { preferences ->
            preferences[Keys.ALARM_TIME_SECONDS] = value.coerceIn(1, 300)
        }
    }

    // Surrounding whitespace is stripped, so a blank input is stored as an empty string.
    suspend fun setDeviceToken(value: String) {
        context.ralveRaSettingsDataStore.edit { preferences ->
            preferences[Keys.DEVICE_TOKEN] = value.trim()
        }
    }

    // These key names are the on-disk identifiers, so renaming one makes its stored value
    // unreachable and the default is used.
    private object Keys {
        val MAX_FEED_LINES = intPreferencesKey("max_feed_lines")
        val ALARM_TIME_SECONDS = intPreferencesKey("alarm_time_seconds")
        val DEVICE_TOKEN = stringPreferencesKey("device_token")
    }
}
