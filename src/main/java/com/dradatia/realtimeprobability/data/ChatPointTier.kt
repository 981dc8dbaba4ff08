/*
 * Serializable point tier whose fields all default, so absent JSON keys still decode.
 */
package com.dradatia.realtimeprobability.data

import kotlinx.serialization.Serializable

@Serializable
data class ChatPointTier(
    val points: Int = 0,
    val durationSec: Int = 0,
    val priority: Int = 0,
    val label: String = ""
)
