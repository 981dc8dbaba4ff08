/*
 * Holds a bootstrap payload decoded with kotlinx.serialization; every field has a default, so
 * absent keys decode as false, 1, null or empty.
 */
package com.dradatia.realtimeprobability.data

import kotlinx.serialization.Serializable

@Serializable
data class BootstrapResponse(
    val ok: Boolean = false,
    val schemaVersion: Int = 1,
    val assetRevision: String? = null,
    val projects: List<ProjectOption> = emptyList(),
    val androidApp: AndroidAppUpdate? = null,
    val updatedAt: String? = null
)
