/*
 * Holds display, scheduling and competition details for one match between a home and an away team,
 * serializable with kotlinx.serialization.
 */
package com.dradatia.realtimeprobability.data

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding succeeds when keys are missing; team names fall back
 * to empty strings, and all other fields, hasDraw included, to null.
 */
@Serializable
data class FixtureInfo(
    val homeTeam: String = "",
    val awayTeam: String = "",
    val homeTeamLogo: String? = null,
    val awayTeamLogo: String? = null,
    val homeTeamAbbreviation: String? = null,
    val awayTeamAbbreviation: String? = null,
    val homeTeamLocalized: String? = null,
    val awayTeamLocalized: String? = null,
    val displayNameLocalized: String? = null,
    val displayName: String? = null,
    val matchDate: String? = null,
    val eventDate: String? = null,
    val startTime: String? = null,
    val projectId: String? = null,
    val competitionId: String? = null,
    val competitionLabel: String? = null,
    val hasDraw: Boolean? = null
)
