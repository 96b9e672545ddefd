/*
 * Account data for one user; the admin flag and theme are optional.
 */
package com.jalnenor.sync.data.api

data class UserInfo(
    val id: Int,
    val username: String,
    val isAdmin: Boolean = false,
    val theme: String? = null
)
