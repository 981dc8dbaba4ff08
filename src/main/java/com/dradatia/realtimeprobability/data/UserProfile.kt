/*
 * Holds one user's profile as a serializable data class, where every field has a default so
 * missing keys still decode.
 */
package com.dradatia.realtimeprobability.data

import kotlinx.serialization.Serializable

/**
 * The timestamps stay as unparsed strings, and they default to null when absent.
 */
@Serializable
data class UserProfile(
    val id: String = "",
    val email: String = "",
    val nickname: String = "",
    val avatarKey: String = "avatar-1",
    val points: Int = 0,
    val title: String = "free",
    val titleLabel: String = "Free",
    val badge: UserBadge? = null,
    val createdAt: String? = null,
    val lastLoginAt: String? = null,
)
