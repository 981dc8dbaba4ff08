/*
 * Serializable set of color strings for home, draw and away outcomes.
 */
package com.dradatia.realtimeprobability.data

import kotlinx.serialization.Serializable

@Serializable
data class OutcomeColors(
    val home: String = "#59b798",
    val draw: String = "#8b98a5",
    val away: String = "#f4a258",
)
