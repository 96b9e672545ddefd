/*
 * Holds a favorite flag read from a response, false when unset.
 */
package com.jalnenor.sync.data.api

data class FavoriteResponse(
    val isFavorite: Boolean = false
)
