/*
 * Wraps the media items with a total count and an optional lastFetch string.
 */
package com.jalnenor.sync.data.api

data class RabaDumpMediaResponse(
    val media: List<RabaDumpItem> = emptyList(),
    val total: Int = 0,
    val lastFetch: String? = null
)
