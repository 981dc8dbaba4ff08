/*
 * Serializable current-game record; every property has a default, so absent keys still decode.
 */
package com.dradatia.realtimeprobability.data

import kotlinx.serialization.Serializable

/**
 * Missing isDecider becomes false; the other fields become null.
 */
@Serializable
data class LolCurrentGame(
    val number: Int? = null,
    val label: String? = null,
    val isDecider: Boolean = false,
    val probabilities: Probabilities? = null
)
