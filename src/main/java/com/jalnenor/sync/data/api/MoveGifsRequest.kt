/*
 * Lists the GIF ids to move into a folder; folderId may be null.
 */
package com.jalnenor.sync.data.api

data class MoveGifsRequest(
    val gifIds: List<Int>,
    val folderId: Int?
)
