package com.dradatia.realtimeprobability.data

import android.content.Context

/**
 * Keeps the session token in the app's private preferences, so it survives a restart.
 */
class SecureSessionStore(context: Context) {
    private val preferences = context.getSharedPreferences("session", Context.MODE_PRIVATE)

    fun readToken(): String? = preferences.getString(KEY_TOKEN, null)

    fun writeToken(token: String) = preferences.edit().putString(KEY_TOKEN, token).apply()

    fun clear() = preferences.edit().remove(KEY_TOKEN).apply()

    private companion object {
        const val KEY_TOKEN = "session_token"
    }
}
