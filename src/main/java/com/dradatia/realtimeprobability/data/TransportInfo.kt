/*
 * Serializable transport details whose fields all default to null, so missing keys decode as null.
 */
package com.dradatia.realtimeprobability.data

import kotlinx.serialization.Serializable

@Serializable
data class TransportInfo(
    val mode: String? = null,
    val label: String? = null,
    val refreshMs: Long? = null,
    val updatedAt: String? = null
)
