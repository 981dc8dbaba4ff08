/*
 * Immutable snapshot of one chat room's UI state; every field has a default, so ChatState() is an
 * empty, disabled, idle room without config or error.
 */
package com.dradatia.realtimeprobability.data

data class ChatState(
    val roomSlug: String = "",
    val enabled: Boolean = false,
    val loading: Boolean = false,
    val sending: Boolean = false,
    val hidden: Boolean = false,
    val config: ChatConfig? = null,
    val messages: List<ChatMessage> = emptyList(),
    val canSend: Boolean = false,
    val userPoints: Int = 0,
    val lastMessageId: String? = null,
    val errorMessage: String? = null
)
