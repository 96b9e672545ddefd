/*
 * Bundles synced items, a list of deleted integer ids, a server time string and a hasMore flag.
 */
package com.jalnenor.sync.data.api

data class SyncResponse(
    val gifs: List<SyncGif>,
    val deleted: List<Int>,
    val serverTime: String,
    val hasMore: Boolean
)
