package com.dradatia.realtimeprobability

import com.dradatia.realtimeprobability.data.MatchCandidate
import com.dradatia.realtimeprobability.data.ProjectOption

/**
 * errorKey names a string resource (such as "network_error"); matchesByProject and
 * failedProjectIds are keyed by project id.
 */
data class MatchScreenState(
    val selectedProjectId: String,
    val selectedMatchSlug: String = "",
    val projects: List<ProjectOption> = emptyList(),
    val matchesByProject: Map<String, List<MatchCandidate>> = emptyMap(),
    val failedProjectIds: Set<String> = emptySet(),
    val isLoading: Boolean = false,
    val errorKey: String? = null
)
