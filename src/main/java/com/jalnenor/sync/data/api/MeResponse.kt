/*
 * Holds a user's profile fields and storage byte counts; toStorageInfo copies the used and limit
 * counts into a StorageInfo.
 */
package com.jalnenor.sync.data.api

data class MeResponse(
    val id: Int = 0,
    val username: String = "",
    val isAdmin: Boolean = false,
    val theme: String? = null,
    val storageUsedBytes: Long = 0,
    val storageLimitBytes: Long = 0
) {
    fun toStorageInfo(): StorageInfo {
        return StorageInfo(
            used = storageUsedBytes,
            limit = storageLimitBytes
        )
    }
}
