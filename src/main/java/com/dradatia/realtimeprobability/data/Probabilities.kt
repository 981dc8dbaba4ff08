/*
 * Holds three serializable values for home, draw and away outcomes.
 */
package com.dradatia.realtimeprobability.data

import kotlinx.serialization.Serializable

/**
 * Missing fields decode as 0.0 through the constructor defaults.
 */
@Serializable
data class Probabilities(
    val home: Double = 0.0,
    val draw: Double = 0.0,
    val away: Double = 0.0
)
