/*
 * Serializable match state whose fields all default to null or false, so a payload that omits any
 * key still decodes; activeSegment chooses which game record callers read.
 */
package com.dradatia.realtimeprobability.data

import kotlinx.serialization.Serializable

@Serializable
data class LolInfo(
    val bestOf: Int? = null,
    val currentGame: LolCurrentGame? = null,
    val currentSegment: LolCurrentGame? = null,
    val segmentLabel: String? = null,
    val primary: String? = null,
    val seriesProbabilities: Probabilities? = null,
    val showSeriesSummary: Boolean = false,
) {
    // Prefers the current segment, falling back to the current game.
    val activeSegment: LolCurrentGame?
        get() = currentSegment ?: currentGame
}
