/*
 * Persists the overlay's position and scale in a preferences DataStore and rebuilds an
 * OverlayState from it. read takes one snapshot and fills missing keys with defaults, while save
 * writes all three keys in a single edit.
 */
package com.dradatia.realtimeprobability.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.floatPreferencesKey
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.first
import kotlin.ranges.coerceIn

private val Context.overlayDataStore: DataStore<Preferences> by preferencesDataStore(name = "overlay_state")

private const val DEFAULT_OVERLAY_SCALE = 0.7f

class OverlayStateStore(private val context: Context) {
    companion object {
        private val X_KEY = intPreferencesKey("overlay_x")
        private val Y_KEY = intPreferencesKey("overlay_y")
        private val SCALE_KEY = floatPreferencesKey("overlay_scale")
    }

    suspend fun read(): OverlayState {
        // first() suspends until stored preferences load, then returns that single snapshot.
        val prefs = context.overlayDataStore.data.first()
        // Scale is clamped only here: a stored 2.0 reads back as 1.5, and an absent value gives
        // 0.7.
        return OverlayState(
            x = prefs[X_KEY] ?: 32,
            y = prefs[Y_KEY] ?: 96,
            scale = (prefs[SCALE_KEY] ?: DEFAULT_OVERLAY_SCALE).coerceIn(0.4f, 1.5f),
        )
    }

    suspend fun save(x: Int, y: Int, scale: Float) {
        context.overlayDataStore.edit { prefs ->
            prefs[X_KEY] = x
            prefs[Y_KEY] = y
            prefs[SCALE_KEY] = scale
        }
    }
}
