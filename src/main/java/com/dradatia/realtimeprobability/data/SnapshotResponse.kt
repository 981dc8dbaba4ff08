package com.dradatia.realtimeprobability.data

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so an error answer without a snapshot still decodes.
 */
@Serializable
data class SnapshotResponse(
    val snapshot: ProbabilitySnapshot? = null,
    val candidates: List<MatchCandidate> = emptyList(),
    val selectedMatchSlug: String? = null,
    val error: String? = null
)
