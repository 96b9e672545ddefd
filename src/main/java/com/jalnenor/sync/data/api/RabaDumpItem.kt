/*
 * Describes one media entry with its file, author, post, size and saved state; Gson's
 * SerializedName maps the snake_case JSON keys onto the camelCase properties.
 */
package com.jalnenor.sync.data.api

import com.google.gson.annotations.SerializedName

data class RabaDumpItem(
    val url: String = "",
    val filename: String = "",
    val type: String = "",
    val author: String = "",
    @SerializedName("post_date")
    val postDate: String = "",
    @SerializedName("post_id")
    val postId: Int = 0,
    val thumbnail: String? = null,
    @SerializedName("is_saved")
    val isSaved: Boolean = false,
    @SerializedName("saved_gif_id")
    val savedGifId: Int? = null,
    val width: Int = 0,
    val height: Int = 0
)
