/*
 * Result of a bulk delete: a success flag and a deleted count, false and zero by default.
 */
package com.jalnenor.sync.data.api

data class BulkDeleteResponse(
    val success: Boolean = false,
    val deleted: Int = 0
)
