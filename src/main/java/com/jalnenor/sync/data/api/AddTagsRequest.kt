/*
 * Request body carrying the tag names to be added.
 */
package com.jalnenor.sync.data.api

data class AddTagsRequest(val tags: List<String>)
