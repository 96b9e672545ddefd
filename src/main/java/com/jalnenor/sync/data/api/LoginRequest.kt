/*
 * Login body, and rememberMe defaults to true when omitted.
 */
package com.jalnenor.sync.data.api

data class LoginRequest(
    val username: String,
    val password: String,
    val rememberMe: Boolean = true
)
