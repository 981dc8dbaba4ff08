/*
 * Keeps the app's sign-in state. Each public call starts a request on an IO coroutine scope,
 * decodes the server's JSON into AuthResponse and publishes the result through one StateFlow. The
 * session token lives in SecureSessionStore. applyResponse writes any new token and replaces the
 * whole state, while failures only patch isLoading and errorMessage. Calls that overlap each write
 * the state when they finish.
 */
package com.dradatia.realtimeprobability.data

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class AuthRepository(context: Context) {
    private val sessionStore = SecureSessionStore(context)
    /**
     * SupervisorJob keeps one failed launch from cancelling the scope, so later calls can still
     * start coroutines.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Starts with isLoading true, and it stays that way until refresh or another call replaces the
     * state.
     */
    private val _state = MutableStateFlow(AuthState(isLoading = true))
    val state: StateFlow<AuthState> = _state

    fun refresh() {
        val token = sessionStore.readToken()
        // With no stored token the user counts as signed out. The state resets right away, with no
        // network call.
        if (token == null) {
            _state.value = AuthState()
            return
        }
        scope.launch {
            // copy keeps the current user and vip while reloading and clears only the old error.
            _state.value = _state.value.copy(isLoading = true, errorMessage = null)
            runCatching { requestMe(token) }
                .onSuccess { applyResponse(it, token, false) }
                .onFailure { error ->
                    // An expired or revoked session drops the stored token.
                    if (error is ApiException && error.statusCode == 401) {
                        sessionStore.clear()
                        _state.value = AuthState()
                    } else {
                        // Other failures, such as network errors, keep the token and the current
                        // user, so a later refresh can try again.
                        _state.value = _state.value.copy(isLoading = false, errorMessage = userMessage(error))
                    }
                }
        }
    }

    fun submitPassword(email: String, password: String, confirmPassword: String? = null) {
        scope.launch {
            // registered is reset so the flag from an earlier submission does not carry over.
            _state.value = _state.value.copy(isLoading = true, message = null, errorMessage = null, registered = false)
            val body = buildJsonObject {
                put("email", email.trim())
                put("password", password)
                // The confirmPassword key is sent only when a value is given. Passing null leaves
                // it out of the body.
                if (confirmPassword != null) put("confirmPassword", confirmPassword)
            }
            runCatching {
                val raw = ApiClient.post("/v1/auth/password-entry", body)
                ApiClient.json.decodeFromString<AuthResponse>(raw)
            }.onSuccess { response ->
                // A new account has to be confirmed before a session is issued.
                if (response.action == "confirm_registration" && !response.ok) {
                    // This copies the state rather than going through applyResponse, so no token
                    // is written. The flags set here last until applyResponse replaces the whole
                    // state.
                    _state.value = _state.value.copy(
                        isLoading = false,
                        awaitingConfirmation = true,
                        pendingRegistrationEmail = email.trim(),
                        message = response.message
                    )
                } else {
                    // If sessionToken is null, nothing is written and the stored token stays.
                    // registered is true only when the action is "register".
                    applyResponse(response, response.sessionToken, response.action == "register")
                }
            }.onFailure { error ->
                _state.value = _state.value.copy(isLoading = false, errorMessage = userMessage(error))
            }
        }
    }

    fun updateProfile(nickname: String, avatarKey: String) {
        // Without a stored token this returns at once and leaves the state as it is.
        val token = sessionStore.readToken() ?: return
        scope.launch {
            _state.value = _state.value.copy(isLoading = true, errorMessage = null)
            val body = buildJsonObject {
                put("nickname", nickname.trim())
                put("avatarKey", avatarKey)
            }
            runCatching {
                // A sessionToken in the response still overwrites the stored token inside
                // applyResponse.
                ApiClient.json.decodeFromString<AuthResponse>(ApiClient.put("/v1/me", body, token))
            }.onSuccess { applyResponse(it, token, false) }
                .onFailure { error ->
                    _state.value = _state.value.copy(isLoading = false, errorMessage = userMessage(error))
                }
        }
    }

    fun redeem(code: String) {
        val token = sessionStore.readToken() ?: return
        scope.launch {
            _state.value = _state.value.copy(isLoading = true, errorMessage = null)
            runCatching {
                val body = buildJsonObject { put("code", code.trim()) }
                ApiClient.json.decodeFromString<AuthResponse>(ApiClient.post("/v1/redeem", body, token))
            }.onSuccess { applyResponse(it, token, false) }
                .onFailure { error ->
                    _state.value = _state.value.copy(isLoading = false, errorMessage = userMessage(error))
                }
        }
    }

    /**
     * The local clear and reset happen first, so the user is signed out even if the server call
     * fails. Any result or error from the logout request is ignored.
     */
    fun logout() {
        val token = sessionStore.readToken()
        sessionStore.clear()
        _state.value = AuthState()
        if (token != null) {
            scope.launch { runCatching { ApiClient.post("/v1/auth/logout", buildJsonObject {}, token) } }
        }
    }

    /**
     * Clears only the messages and the registered flag. User, vip and the loading and confirmation
     * fields keep their values.
     */
    fun clearMessage() {
        _state.value = _state.value.copy(errorMessage = null, message = null, registered = false)
    }

    private suspend fun requestMe(token: String): AuthResponse {
        val raw = ApiClient.get("/v1/me", token)
        return ApiClient.json.decodeFromString(raw)
    }

    /**
     * Builds a new AuthState instead of copying, so fields not set here, such as
     * awaitingConfirmation and pendingRegistrationEmail, go back to their defaults.
     */
    private fun applyResponse(response: AuthResponse, token: String?, registered: Boolean) {
        response.sessionToken?.let { sessionStore.writeToken(it) }
        _state.value = AuthState(
            isLoading = false,
            user = response.user,
            vip = response.vip ?: VipStatus(),
            message = response.message,
            errorMessage = response.error,
            registered = registered
        )
    }

    /**
     * For an ApiException it decodes the error body as AuthResponse and uses its message. If
     * decoding fails or the message is null, it returns "request_failed". Other errors give their
     * own message, or "network_error" if there is none.
     */
    private fun userMessage(error: Throwable): String {
        return when (error) {
            is ApiException -> runCatching {
                ApiClient.json.decodeFromString<AuthResponse>(error.responseBody).message
            }.getOrNull() ?: "request_failed"

            else -> error.message ?: "network_error"
        }
    }
}
