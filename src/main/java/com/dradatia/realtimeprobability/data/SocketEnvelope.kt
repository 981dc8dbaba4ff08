/*
 * Decodes one socket message into an optional type and snapshot, each null when absent.
 */
package com.dradatia.realtimeprobability.data

import kotlinx.serialization.Serializable

@Serializable
data class SocketEnvelope(
    val type: String? = null,
    val snapshot: ProbabilitySnapshot? = null
)
