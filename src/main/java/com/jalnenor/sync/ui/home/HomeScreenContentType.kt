/*
 * Maps a grid index to its item's content type by reading that index of the captured list.
 */
package com.jalnenor.sync.ui.home

import com.jalnenor.sync.data.api.GifItem

class HomeScreenContentType(
    private val contentType: (GifItem) -> Any?,
    private val items: List<GifItem>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
