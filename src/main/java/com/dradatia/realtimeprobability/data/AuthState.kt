package com.dradatia.realtimeprobability.data

data class AuthState(
    val loading: Boolean = false,
    val user: UserProfile? = null,
    val vip: VipStatus = VipStatus(),
    val requiresConfirmation: Boolean = false,
    val pendingEmail: String = "",
    val message: String? = null,
    val error: String? = null,
    val registrationReward: Boolean = false
) {
    /**
     * True whenever user is set; requiresConfirmation and vip are not consulted.
     */
    val isLoggedIn: Boolean get() = user != null
}
