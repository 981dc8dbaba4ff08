/*
 * Serializable score text paired with its probability; both fields have defaults.
 */
package com.dradatia.realtimeprobability.data

import kotlinx.serialization.Serializable

@Serializable
data class Scoreline(
    val score: String = "",
    val probability: Double = 0.0,
)
