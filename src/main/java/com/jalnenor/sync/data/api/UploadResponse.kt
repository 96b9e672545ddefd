/*
 * Wraps a list of UploadResult entries, which is empty by default.
 */
package com.jalnenor.sync.data.api

data class UploadResponse(
    val results: List<UploadResult> = emptyList()
)
