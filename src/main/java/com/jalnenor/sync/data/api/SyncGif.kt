/*
 * Describes one synced media item, with its file details, optional links, tags, favorite flag,
 * dimensions and an optional folder.
 */
package com.jalnenor.sync.data.api

import com.google.gson.annotations.SerializedName

/**
 * Properties marked with SerializedName are read from snake_case keys; all others must match their
 * JSON keys exactly.
 */
data class SyncGif(
    val id: Int,
    @SerializedName("file_hash") val fileHash: String,
    val url: String,
    val thumbnailUrl: String,
    val optimizedUrl: String? = null,
    @SerializedName("original_name") val originalName: String,
    val mediaType: String,
    val tags: List<String> = emptyList(),
    val isFavorite: Boolean = false,
    @SerializedName("file_size") val fileSize: Long,
    val width: Int = 0,
    val height: Int = 0,
    @SerializedName("created_at") val createdAt: String,
    @SerializedName("folder_id") val folderId: Int? = null,
    val shareUrl: String? = null
)
