/*
 * Pairs a downloaded update file on disk with the release it came from.
 */
package com.jalnenor.sync.data.repository

import com.jalnenor.sync.data.api.AndroidAppRelease
import java.io.File

data class AppUpdateDownload(
    val file: File,
    val release: AndroidAppRelease,
)
