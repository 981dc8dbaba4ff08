/*
 * Reply decoded from a chat send; the repository reads only message and user, and every field
 * defaults.
 */
package com.dradatia.realtimeprobability.data

import kotlinx.serialization.Serializable

@Serializable
data class ChatSendResponse(
    val ok: Boolean = false,
    val message: ChatMessage? = null,
    val user: UserProfile? = null,
    val vip: VipStatus? = null,
    val error: String? = null
)
