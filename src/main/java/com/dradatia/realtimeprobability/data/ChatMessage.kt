/*
 * Holds one chat entry for a match; every field has a default, so kotlinx.serialization can decode
 * input that leaves fields out.
 */
package com.dradatia.realtimeprobability.data

import kotlinx.serialization.Serializable

/**
 * Only badgeKey is nullable, and both timestamps are kept as plain strings that this class never
 * parses.
 */
@Serializable
data class ChatMessage(
    val id: String = "",
    val matchSlug: String = "",
    val userId: String = "",
    val nickname: String = "",
    val avatarKey: String = "",
    val badgeKey: String? = null,
    val text: String = "",
    val pointsSpent: Int = 0,
    val priority: Int = 0,
    val createdAt: String = "",
    val expiresAt: String = "",
)
