/*
 * Describes an Android app release, from version code and name to APK link, size and notes; every
 * field has a default.
 */
package com.jalnenor.sync.data.api

data class AndroidAppRelease(
    val platform: String = "android",
    val packageName: String = "com.jalnenor.sync",
    val versionCode: Long = 0,
    val versionName: String = "",
    val apkUrl: String = "",
    val sizeBytes: Long = 0,
    val updatedAt: String = "",
    val releaseNotes: List<String> = emptyList()
)
