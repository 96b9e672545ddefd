/*
 * Immutable login screen state holding form inputs, biometric flags, progress flags and outcome;
 * the defaults form the starting state.
 */
package com.jalnenor.sync.ui.login

/**
 * A new instance has isCheckingSession true and isLoading false, so it starts out checking for a
 * session.
 */
data class LoginUiState(
    val serverUrl: String = "https://media-hub.example",
    val username: String = "",
    val password: String = "",
    val rememberMe: Boolean = true,
    val passwordVisible: Boolean = false,
    val biometricAvailable: Boolean = false,
    val biometricEnabled: Boolean = false,
    val biometricOptIn: Boolean = false,
    val biometricRequired: Boolean = false,
    val isCheckingSession: Boolean = true,
    val isLoading: Boolean = false,
    val error: String? = null,
    val loginSuccess: Boolean = false
)
