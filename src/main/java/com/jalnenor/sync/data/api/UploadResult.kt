/*
 * Outcome of one upload; defaults make a bare instance read as failed.
 */
package com.jalnenor.sync.data.api

data class UploadResult(
    val id: Int? = null,
    val name: String = "",
    val success: Boolean = false,
    val error: String? = null
)
