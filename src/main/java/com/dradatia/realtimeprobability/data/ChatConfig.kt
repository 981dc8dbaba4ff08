/*
 * Holds chat settings read through kotlinx.serialization; each field missing from the input falls
 * back to the default declared here.
 */
package com.dradatia.realtimeprobability.data

import kotlinx.serialization.Serializable

/**
 * An input with no fields leaves chat disabled and pointTiers empty.
 */
@Serializable
data class ChatConfig(
    val enabled: Boolean = false,
    val sendAccess: String = "off",
    val minimumVipLevel: String = "vip1",
    val pollIntervalMs: Long = 5_000,
    val maxMessageLength: Int = 80,
    val normalDurationSec: Int = 12,
    val pointTiers: List<ChatPointTier> = emptyList()
)
