package com.dradatia.realtimeprobability.data

import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import kotlin.math.abs
import kotlin.math.max

internal fun String.urlEncode(): String {
  return URLEncoder.encode(this, StandardCharsets.UTF_8.toString())
}

/**
 * Null parts become empty strings, so snapshots missing the same fields count as the same market.
 */
private fun historyIdentity(snapshot: ProbabilitySnapshot): String {
  return listOf(
        snapshot.selectedProjectId.orEmpty(),
        snapshot.selectedMatchSlug.orEmpty(),
        snapshot.seriesInfo?.primary.orEmpty(),
        snapshot.seriesInfo?.activeSegment?.number?.toString().orEmpty(),
      )
      .joinToString(":")
}

internal fun mergeLiveHistory(
  previous: ProbabilitySnapshot,
  incoming: ProbabilitySnapshot,
): List<HistoryPoint> {
  val sameMarket = historyIdentity(previous) == historyIdentity(incoming)
  val incomingHistory = incoming.history
  // An incoming history of two or more points wins; otherwise the previous history survives only
  // within the same market.
  val base =
      when {
        incomingHistory.size >= 2 -> incomingHistory
        sameMarket && previous.history.size >= 2 -> previous.history
        else -> incomingHistory
      }.toMutableList()
  val probabilities = incoming.probabilities ?: return base
  val updatedAt = incoming.updatedAt?.takeIf { it.isNotBlank() } ?: return base
  val lastPoint = base.lastOrNull()

  // Append only if some outcome moved by at least 0.0005 (e.g. 0.4120 to 0.4126) and the timestamp
  // differs from the last point.
  val shouldAppend =
      lastPoint == null ||
          max(
                  abs(lastPoint.home - probabilities.home),
                  max(abs(lastPoint.draw - probabilities.draw), abs(lastPoint.away - probabilities.away)),
              ) >= 0.0005

  if (shouldAppend && lastPoint?.t != updatedAt) {
    base +=
        HistoryPoint(
            t = updatedAt,
            home = probabilities.home,
            draw = probabilities.draw,
            away = probabilities.away,
        )
  }

  // Keep only the newest 1500 points.
  return base.takeLast(1500)
}
