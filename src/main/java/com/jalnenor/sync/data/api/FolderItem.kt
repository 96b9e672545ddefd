/*
 * One folder entry; Gson maps the snake_case JSON keys to these fields, parentId defaults to null
 * and both counts default to zero.
 */
package com.jalnenor.sync.data.api

import com.google.gson.annotations.SerializedName

data class FolderItem(
    val id: Int,
    val name: String,
    @SerializedName("parent_id") val parentId: Int? = null,
    @SerializedName("gif_count") val gifCount: Int = 0,
    @SerializedName("subfolder_count") val subfolderCount: Int = 0
)
