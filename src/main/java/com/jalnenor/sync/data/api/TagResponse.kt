/*
 * Holds a success flag and plain tag names, defaulting to false and an empty list.
 */
package com.jalnenor.sync.data.api

data class TagResponse(
    val success: Boolean = false,
    val tags: List<String> = emptyList()
)
