/*
 * Tests mergeLiveHistory: an update for the same match appends a point stamped with the new
 * updatedAt, a tiny move appends nothing, and a different match slug starts a history of one
 * point.
 */
package com.dradatia.realtimeprobability.data

import org.junit.Assert.assertEquals
import org.junit.Test

class OddsRepositoryTest {
    private val old = listOf(HistoryPoint("t1", 0.5, 0.2, 0.3), HistoryPoint("t2", 0.51, 0.2, 0.29))

    /**
     * Draw stays 0.2 and away is computed as 0.8 - home, so the expected points repeat that same
     * expression instead of a rounded literal.
     */
    private fun snapshot(slug: String, home: Double, history: List<HistoryPoint> = emptyList()) = ProbabilitySnapshot(
        status = "ready", selectedMatchSlug = slug, probabilities = Probabilities(home, 0.2, 0.8 - home),
        updatedAt = "t3", history = history
    )

    @Test
    fun historyGrowsWithinItsMarketOnly() {
        val previous = snapshot("a", 0.51, old)
        assertEquals(old + HistoryPoint("t3", 0.55, 0.2, 0.8 - 0.55), mergeLiveHistory(previous, snapshot("a", 0.55)))
        // A move under 0.0005 adds no point.
        assertEquals(old, mergeLiveHistory(previous, snapshot("a", 0.5102)))
        // Another match starts its own line.
        assertEquals(listOf("t3"), mergeLiveHistory(previous, snapshot("b", 0.55)).map { it.t })
    }
}
