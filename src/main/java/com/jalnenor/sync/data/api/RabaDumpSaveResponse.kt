/*
 * Reports a save's outcome: the new id and name, or an error and existingId.
 */
package com.jalnenor.sync.data.api

data class RabaDumpSaveResponse(
    val success: Boolean = false,
    val id: Int? = null,
    val name: String = "",
    val error: String? = null,
    val existingId: Int? = null
)
