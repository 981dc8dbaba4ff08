/*
 * Serializable description of one selectable option, with defaults for every field.
 */
package com.dradatia.realtimeprobability.data

import kotlinx.serialization.Serializable

/**
 * Omitted projectId copies id and omitted shortLabel copies label.
 */
@Serializable
data class ProjectOption(
    val id: String = "",
    val projectId: String = id,
    val label: String = "",
    val shortLabel: String = label,
    val sport: String = "",
    val hasDraw: Boolean = false,
    val seriesMode: Boolean = false,
    val segmentLabel: String? = null,
    val iconUrl: String? = null,
)
