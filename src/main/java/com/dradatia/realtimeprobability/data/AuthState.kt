package com.dradatia.realtimeprobability.data

data class AuthState(
    val isLoading: Boolean = false,
    val user: UserProfile? = null,
    val vip: VipStatus = VipStatus(),
    val awaitingConfirmation: Boolean = false,
    val pendingRegistrationEmail: String = "",
    val message: String? = null,
    val errorMessage: String? = null,
    val registered: Boolean = false
) {
    /**
     * True whenever user is set; awaitingConfirmation and vip are not consulted.
     */
    val isLoggedIn: Boolean get() = user != null
}
