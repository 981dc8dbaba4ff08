/*
 * Serializable membership status whose defaults describe an inactive free level with no start or
 * expiry.
 */
package com.dradatia.realtimeprobability.data

import kotlinx.serialization.Serializable

@Serializable
data class VipStatus(
    val level: String = "free",
    val label: String = "Free",
    val active: Boolean = false,
    val startsAt: String? = null,
    val expiresAt: String? = null
)
