/*
 * Pairs a tag name with a count that defaults to zero.
 */
package com.jalnenor.sync.data.api

data class TagInfo(
    val name: String,
    val count: Int = 0
)
