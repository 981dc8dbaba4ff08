/*
 * Serializable badge; every field has a default, so any field may be missing when decoding.
 */
package com.dradatia.realtimeprobability.data

import kotlinx.serialization.Serializable

@Serializable
data class UserBadge(
    val key: String = "",
    val label: String = "",
    val icon: String = ""
)
