package com.dradatia.realtimeprobability

/**
 * fetched turns true after the first answer or failure; until then nothing about updates shows.
 */
data class AppUpdateState(
    val fetched: Boolean = false,
    val isLoading: Boolean = false,
    val failed: Boolean = false,
    val latestVersion: String = "",
    val minimumVersion: String = "",
    val downloadUrl: String = "",
    val releaseNotes: String? = null,
    val hasUpdate: Boolean = false,
    val requiresUpdate: Boolean = false
)
