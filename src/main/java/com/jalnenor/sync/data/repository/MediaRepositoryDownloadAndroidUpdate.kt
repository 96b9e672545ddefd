/*
 * Downloads an update APK from the release's URL into an updates folder in the app cache,
 * reporting progress as a fraction from 0 to 1. Bytes go to a .download temp file and are renamed
 * to the final .apk name only after the copy finishes and, when a size is known, matches it. A
 * blank URL, an HTTP error or any exception returns a failed Result.
 */
package com.jalnenor.sync.data.repository

import com.jalnenor.sync.data.api.AndroidAppRelease
import java.io.File
import java.io.FileOutputStream

internal suspend fun MediaRepository.downloadAndroidUpdateFile(
    release: AndroidAppRelease,
    onProgress: (Float) -> Unit,
): Result<AppUpdateDownload> = try {
    if (release.apkUrl.isBlank()) throw Exception("Update APK URL is missing")
    val downloadUrl = serverUrl(release.apkUrl)
    val resp = api.downloadFile(downloadUrl)
    val body = resp.body()
    if (!resp.isSuccessful || body == null) {
        throw Exception("APK download failed: ${resp.code()}")
    }
    val updateDir = File(context.cacheDir, "updates")
    updateDir.mkdirs()
    // Drop previously cached APKs before writing the new one.
    updateDir.listFiles()?.forEach { file ->
        if (file.isFile && file.name.endsWith(".apk")) file.delete()
    }
    // Characters outside letters, digits, dot, underscore and hyphen become underscores, so "1.2
    // beta" becomes "1.2_beta"; only an empty name falls back to versionCode.
    val safeVersion = release.versionName.replace(Regex("[^A-Za-z0-9._-]"), "_")
        .ifBlank { release.versionCode.toString() }
    val targetFile = File(updateDir, "jalnenor-sync-$safeVersion.apk")
    val tempFile = File(updateDir, "${targetFile.name}.download")
    // The size comes from the release if positive, otherwise from the response's content length,
    // otherwise -1, which turns off progress reports and the completeness check.
    val total = release.sizeBytes.takeIf { it > 0L } ?: body.contentLength().takeIf { it > 0L } ?: -1L
    var copied = 0L
    body.byteStream().use { input ->
        FileOutputStream(tempFile).use { output ->
            val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
            while (true) {
                val read = input.read(buffer)
                if (read == -1) break
                output.write(buffer, 0, read)
                copied += read
                if (total > 0L) {
                    onProgress((copied.toFloat() / total.toFloat()).coerceIn(0f, 1f))
                }
            }
        }
    }
    if (total > 0L && copied != total) {
        tempFile.delete()
        throw Exception("APK download incomplete")
    }
    if (targetFile.exists()) targetFile.delete()
    if (!tempFile.renameTo(targetFile)) {
        tempFile.delete()
        throw Exception("APK cache write failed")
    }
    onProgress(1f)
    Result.success(AppUpdateDownload(targetFile, release))
} catch (e: Exception) {
    Result.failure(e)
}
