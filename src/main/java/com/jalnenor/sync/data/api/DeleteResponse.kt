/*
 * Result of a single delete, holding only a success flag that defaults to false.
 */
package com.jalnenor.sync.data.api

data class DeleteResponse(
    val success: Boolean = false
)
