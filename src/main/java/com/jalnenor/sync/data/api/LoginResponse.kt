/*
 * Login reply with a success flag, optional user info and an optional error.
 */
package com.jalnenor.sync.data.api

data class LoginResponse(
    val success: Boolean = false,
    val user: UserInfo? = null,
    val error: String? = null
)
