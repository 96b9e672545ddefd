/*
 * Wraps the folder list from a response, empty when none is given.
 */
package com.jalnenor.sync.data.api

data class FoldersResponse(val folders: List<FolderItem> = emptyList())
