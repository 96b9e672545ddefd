/*
 * Request body naming the integer IDs to delete in one call.
 */
package com.jalnenor.sync.data.api

data class BulkDeleteRequest(val ids: List<Int>)
