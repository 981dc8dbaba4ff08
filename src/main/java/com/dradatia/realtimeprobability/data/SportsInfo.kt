/*
 * Carries a game's live and ended state, score, period and timing as text.
 */
package com.dradatia.realtimeprobability.data

import kotlinx.serialization.Serializable

/**
 * When decoding, missing fields fall back to false for both flags and to null for every text
 * field.
 */
@Serializable
data class SportsInfo(
    val live: Boolean = false,
    val ended: Boolean = false,
    val startTime: String? = null,
    val status: String? = null,
    val score: String? = null,
    val period: String? = null,
    val elapsed: String? = null,
    val updatedAt: String? = null
)
