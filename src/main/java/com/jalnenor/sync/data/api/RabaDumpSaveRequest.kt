/*
 * Asks to save the media at url, optionally into folderId.
 */
package com.jalnenor.sync.data.api

data class RabaDumpSaveRequest(
    val url: String,
    val folderId: Int? = null
)
