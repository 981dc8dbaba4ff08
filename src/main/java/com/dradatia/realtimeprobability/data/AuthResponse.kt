/*
 * Represents a serializable authentication reply carrying status, messages, session token, profile
 * and VIP status.
 */
package com.dradatia.realtimeprobability.data

import kotlinx.serialization.Serializable

/**
 * Defaults let absent keys decode as false or null.
 */
@Serializable
data class AuthResponse(
    val ok: Boolean = false,
    val action: String? = null,
    val email: String? = null,
    val message: String? = null,
    val error: String? = null,
    val sessionToken: String? = null,
    val user: UserProfile? = null,
    val vip: VipStatus? = null
)
