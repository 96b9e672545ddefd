/*
 * Wraps a list of TagInfo entries, which defaults to an empty list.
 */
package com.jalnenor.sync.data.api

data class TagsResponse(
    val tags: List<TagInfo> = emptyList()
)
