/*
 * Keeps one chat room's state in a StateFlow, loading messages over HTTP and polling again after
 * each load or send. A generation counter, raised by start, selectRoom, hide, show and close, tags
 * every request, and a result from an older generation is dropped and schedules no poll. refresh
 * fetches the messages, and the viewer profile while none is cached, then schedulePoll waits and
 * calls refresh again. send cancels the pending poll and restarts it from its own result.
 */
package com.dradatia.realtimeprobability.data

import android.content.Context
import java.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class ChatRepository(context: Context) {
  private val sessionStore = SecureSessionStore(context)
  /**
   * SupervisorJob keeps one failed coroutine from cancelling the others; close cancels the whole
   * scope.
   */
  private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
  private val _state = MutableStateFlow(ChatState())
  /**
   * The pending delay-then-refresh job, cancelled before each refresh and send.
   */
  private var pollJob: Job? = null
  // Bumped on every room/visibility change so stale responses and polls are ignored.
  private var generation = 0L
  /**
   * Cached /v1/me profile, reset only by start; a failed fetch leaves null, so the next refresh
   * tries again.
   */
  private var viewer: AuthResponse? = null

  val state: StateFlow<ChatState> = _state

  fun start(roomSlug: String) {
    // Replaces the whole state, dropping messages, config and points from any earlier room.
    _state.value = ChatState(roomSlug = roomSlug)
    viewer = null
    generation += 1
    refresh(generation)
  }

  fun selectRoom(roomSlug: String) {
    // Picking the current room changes nothing and fetches nothing.
    if (roomSlug == _state.value.roomSlug) return
    generation += 1
    pollJob?.cancel()
    _state.value = ChatState(roomSlug = roomSlug)
    refresh(generation)
  }

  fun hide() {
    generation += 1
    pollJob?.cancel()
    // Messages stay visible in state, but refresh and schedulePoll both stop when hidden, so
    // polling ends.
    _state.value = _state.value.copy(hidden = true, loading = false)
  }

  fun show() {
    // Only a hidden chat is fetched again; a visible one keeps its current poll.
    if (!_state.value.hidden) return
    generation += 1
    _state.value = _state.value.copy(hidden = false, errorMessage = null)
    refresh(generation)
  }

  fun send(text: String, pointsSpent: Int) {
    val message = text.trim()
    val token = sessionStore.readToken()
    val current = _state.value
    // Needs non-blank text, a stored token, no send in flight and canSend from the last refresh;
    // otherwise the call is ignored.
    if (message.isBlank() || token.isNullOrBlank() || current.sending || !current.canSend) return
    // send does not raise generation, so a room change or hide during the request discards its
    // result.
    val requestGeneration = generation
    pollJob?.cancel()
    scope.launch {
      _state.value = _state.value.copy(sending = true, errorMessage = null)
      runCatching {
        ApiClient.post(
          "/v1/chat/messages",
          buildJsonObject {
            put("matchSlug", current.roomSlug)
            put("text", message)
            put("pointsSpent", pointsSpent)
          },
          token
        ).let { body -> ApiClient.json.decodeFromString(ChatSendResponse.serializer(), body) }
      }.onSuccess { response ->
        if (requestGeneration != generation) return@onSuccess
        val sent = response.message
        // Adds the sent message and removes any older copy with the same id; activeMessages then
        // re-sorts, so its place follows priority and createdAt.
        val messages = if (sent == null) _state.value.messages else listOf(sent) + _state.value.messages.filterNot { it.id == sent.id }
        _state.value = _state.value.copy(
          sending = false,
          messages = activeMessages(messages),
          userPoints = response.user?.points ?: _state.value.userPoints,
          lastMessageId = sent?.id
        )
        schedulePoll(requestGeneration)
      }.onFailure { error ->
        if (requestGeneration == generation) {
          // On failure the poll still restarts, so the chat keeps updating after a failed send.
          _state.value = _state.value.copy(sending = false, errorMessage = apiMessage(error))
          schedulePoll(requestGeneration)
        }
      }
    }
  }

  fun close() {
    generation += 1
    pollJob?.cancel()
    scope.cancel()
  }

  private fun refresh(requestGeneration: Long) {
    pollJob?.cancel()
    val room = _state.value.roomSlug
    if (room.isBlank() || _state.value.hidden) return
    scope.launch {
      // The loading flag is set only while no config has arrived yet, so later polls update
      // quietly.
      _state.value = _state.value.copy(loading = _state.value.config == null, errorMessage = null)
      runCatching {
        // The "v" parameter changes every 5 seconds to bypass caches.
        val response = ApiClient.get("/v1/chat/messages?matchSlug=${room.urlEncode()}&v=${System.currentTimeMillis() / 5_000}")
          .let { body -> ApiClient.json.decodeFromString(ChatMessagesResponse.serializer(), body) }
        // A failed profile fetch is swallowed, so messages still load, but canSend stays false.
        if (viewer == null) {
          val token = sessionStore.readToken()
          if (!token.isNullOrBlank()) {
            viewer = runCatching {
              ApiClient.get("/v1/me", token).let { body -> ApiClient.json.decodeFromString(AuthResponse.serializer(), body) }
            }.getOrNull()
          }
        }
        response
      }.onSuccess { response ->
        if (requestGeneration != generation) return@onSuccess
        val config = response.config
        _state.value = _state.value.copy(
          enabled = response.enabled && config?.enabled != false,
          loading = false,
          config = config,
          messages = activeMessages(response.messages),
          canSend = canViewerSend(config, viewer),
          userPoints = viewer?.user?.points ?: _state.value.userPoints,
          errorMessage = null
        )
        schedulePoll(requestGeneration)
      }.onFailure { error ->
        if (requestGeneration == generation) {
          _state.value = _state.value.copy(loading = false, errorMessage = apiMessage(error))
          schedulePoll(requestGeneration)
        }
      }
    }
  }

  private fun schedulePoll(requestGeneration: Long) {
    // A disabled response ends the loop for this generation, since no further poll is scheduled.
    if (requestGeneration != generation || _state.value.hidden || !_state.value.enabled || _state.value.roomSlug.isBlank()) return
    pollJob?.cancel()
    pollJob = scope.launch {
      // Config interval, default 5000 ms, clamped to 3–30 s: 1000 becomes 3000 and 60000 becomes
      // 30000.
      delay((_state.value.config?.pollIntervalMs ?: 5_000L).coerceIn(3_000L, 30_000L))
      // Generation is checked again after the delay, in case the room or visibility changed
      // meanwhile.
      if (requestGeneration == generation) refresh(requestGeneration)
    }
  }

  private fun canViewerSend(config: ChatConfig?, auth: AuthResponse?): Boolean {
    // No config, a disabled chat, "off" access or no signed-in user means no sending.
    if (config == null || !config.enabled || config.sendAccess == "off" || auth?.user == null) return false
    // "vip" access also needs an active VIP status; any other value lets every signed-in user
    // send.
    return config.sendAccess != "vip" || auth.vip?.active == true
  }

  private fun activeMessages(messages: List<ChatMessage>): List<ChatMessage> {
    val now = Instant.now()
    return messages
      .filter { message -> runCatching { Instant.parse(message.expiresAt).isAfter(now) }.getOrDefault(false) }
      .sortedWith(compareByDescending<ChatMessage> { it.priority }.thenByDescending { it.createdAt })
  }

  private fun apiMessage(error: Throwable): String {
    return when (error) {
      is ApiException -> runCatching {
        // The error body is read as a ChatMessagesResponse to get its message; if parsing fails or
        // message is null, "request_failed" is used.
        ApiClient.json.decodeFromString(ChatMessagesResponse.serializer(), error.responseBody).message
      }.getOrNull() ?: "request_failed"
      else -> error.message ?: "network_error"
    }
  }
}
