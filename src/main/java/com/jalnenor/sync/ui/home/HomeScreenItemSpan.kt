/*
 * Adapts a per-item span function to the index-based span callback that a lazy grid expects.
 */
package com.jalnenor.sync.ui.home

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import com.jalnenor.sync.data.api.GifItem

class HomeScreenItemSpan(
    private val span: (LazyGridItemSpanScope, GifItem) -> GridItemSpan,
    private val items: List<GifItem>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    /**
     * The index must be valid for the captured list, or the list access throws.
     */
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan = span(scope, items[index])
}
