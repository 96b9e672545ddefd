/*
 * Reports whether a GIF move succeeded and how many GIFs it moved.
 */
package com.jalnenor.sync.data.api

data class MoveGifsResponse(
    val success: Boolean = false,
    val moved: Int = 0
)
