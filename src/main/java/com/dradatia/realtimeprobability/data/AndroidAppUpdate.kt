package com.dradatia.realtimeprobability.data

import kotlinx.serialization.Serializable

/**
 * Absent keys decode to null, which the update check reads as no version given.
 */
@Serializable
data class AndroidAppUpdate(
    val latestVersion: String? = null,
    val minimumVersion: String? = null,
    val downloadUrl: String? = null,
    val releaseNotes: String? = null
)
