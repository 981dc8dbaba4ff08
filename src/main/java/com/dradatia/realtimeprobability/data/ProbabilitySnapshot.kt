/*
 * Serializable state of one probability view, starting as "loading" with empty lists, plus derived
 * flags for readiness, series mode and draws. Each flag resolves the project id as
 * selectedProjectId, else fixture, else project.
 */
package com.dradatia.realtimeprobability.data

import kotlinx.serialization.Serializable

@Serializable
data class ProbabilitySnapshot(
    val status: String = "loading",
    val message: String? = null,
    val detail: String? = null,
    val errorCode: String? = null,
    val fixture: FixtureInfo? = null,
    val sports: SportsInfo? = null,
    val probabilities: Probabilities? = null,
    val colors: OutcomeColors? = null,
    val outcomeMode: String? = null,
    val project: ProjectOption? = null,
    val projectOptions: List<ProjectOption> = emptyList(),
    val scorelines: List<Scoreline> = emptyList(),
    val history: List<HistoryPoint> = emptyList(),
    val series: LolInfo? = null,
    val lol: LolInfo? = null,
    val matchCandidates: List<MatchCandidate> = emptyList(),
    val selectedMatchSlug: String? = null,
    val selectedProjectId: String? = null,
    val updatedAt: String? = null,
    val staleAfterMs: Long = 30_000L,
    val nextRefreshMs: Long = 10 * 60_000L,
    val transport: TransportInfo? = null,
) {
    /**
     * A "ready" status without probabilities still reads as not ready.
     */
    val isReady: Boolean
        get() = status == "ready" && probabilities != null

    val isLol: Boolean
        get() = (selectedProjectId ?: fixture?.projectId ?: project?.projectId) == "lol"

    /**
     * True if any check passes; a resolved id of "lol" or "cs2" counts even with no series data.
     */
    val isSeries: Boolean
        get() = project?.seriesMode == true || series != null || (selectedProjectId ?: fixture?.projectId ?: project?.projectId) in setOf("lol", "cs2")

    val seriesInfo: LolInfo?
        get() = series ?: lol

    /**
     * Fixture wins over project; if both are null, series snapshots have no draw and others do.
     */
    val hasDraw: Boolean
        get() = fixture?.hasDraw ?: project?.hasDraw ?: !isSeries
}
