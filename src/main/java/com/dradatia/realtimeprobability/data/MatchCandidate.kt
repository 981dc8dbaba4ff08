/*
 * Holds one sports match as a serializable record of team names, logos, localized labels, start
 * time, live and ended flags, and competition and league identifiers.
 */
package com.dradatia.realtimeprobability.data

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding accepts input that omits any field: missing strings
 * become empty or null, flags become false, and hasDraw stays null.
 */
@Serializable
data class MatchCandidate(
    val slug: String = "",
    val homeTeam: String = "",
    val awayTeam: String = "",
    val homeTeamAbbreviation: String? = null,
    val awayTeamAbbreviation: String? = null,
    val homeTeamLogo: String? = null,
    val awayTeamLogo: String? = null,
    val homeTeamLocalized: String? = null,
    val awayTeamLocalized: String? = null,
    val displayNameLocalized: String? = null,
    val displayName: String? = null,
    val startTime: String? = null,
    val live: Boolean = false,
    val ended: Boolean = false,
    val projectId: String? = null,
    val competitionId: String? = null,
    val competitionLabel: String? = null,
    val leagueId: String? = null,
    val leagueLabel: String? = null,
    val hasDraw: Boolean? = null
)
