/*
 * Serializable sample of home, draw and away values labelled t; missing fields decode to their
 * defaults.
 */
package com.dradatia.realtimeprobability.data

import kotlinx.serialization.Serializable

@Serializable
data class HistoryPoint(
    val t: String = "",
    val home: Double = 0.0,
    val draw: Double = 0.0,
    val away: Double = 0.0
)
