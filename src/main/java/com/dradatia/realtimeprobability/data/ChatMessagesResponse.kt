package com.dradatia.realtimeprobability.data

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so kotlinx.serialization can decode a JSON body missing any field,
 * with absent messages becoming an empty list.
 */
@Serializable
data class ChatMessagesResponse(
    val ok: Boolean = false,
    val enabled: Boolean = false,
    val config: ChatConfig? = null,
    val matchSlug: String? = null,
    val messages: List<ChatMessage> = emptyList(),
    val error: String? = null,
    val message: String? = null,
)
