/*
 * Holds a used amount and a limit, both defaulting to zero when absent.
 */
package com.jalnenor.sync.data.api

data class StorageInfo(
    val used: Long = 0,
    val limit: Long = 0
)
