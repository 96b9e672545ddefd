/*
 * One page of a gif listing, with the total count and page numbers.
 */
package com.jalnenor.sync.data.api

data class GifsPageResponse(
    val gifs: List<GifItem> = emptyList(),
    val total: Int = 0,
    val page: Int = 1,
    val pages: Int = 1
)
