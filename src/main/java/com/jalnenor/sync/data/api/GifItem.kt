/*
 * Gson model of one media item returned by the gif endpoints, such as a single getGif call or each
 * entry in a listing page. Some JSON keys are snake_case and are mapped through annotations.
 */
package com.jalnenor.sync.data.api

import com.google.gson.annotations.SerializedName

data class GifItem(
    val id: Int,
    @SerializedName("file_hash") val fileHash: String = "",
    val url: String,
    val thumbnailUrl: String = "",
    val optimizedUrl: String? = null,
    val shareUrl: String? = null,
    @SerializedName("original_name") val originalName: String = "",
    @SerializedName(value = "mediaType", alternate = ["media_type"]) val mediaType: String = "image",
    @SerializedName("file_size") val fileSize: Long = 0,
    val width: Int = 0,
    val height: Int = 0,
    @SerializedName("created_at") val createdAt: String = "",
    @SerializedName("folder_id") val folderId: Int? = null,
    val isFavorite: Boolean = false,
    val tags: List<String>? = null
)
