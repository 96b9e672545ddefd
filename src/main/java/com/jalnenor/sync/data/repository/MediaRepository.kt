/*
 * Wraps the server API and the local synced-media table in suspend calls that return Result
 * instead of throwing. Most server calls go through call, which moves the work to the IO
 * dispatcher and turns HTTP errors and exceptions into failures. File downloads share download,
 * which streams a response body into a file. Relative paths from the server are made absolute
 * against the current server URL that BaseUrlHolder keeps. Synced files are stored under
 * filesDir/media and recorded in the DAO with a FileProvider content URI, while share files go to
 * cacheDir/shared.
 */
package com.jalnenor.sync.data.repository

import android.content.Context
import androidx.core.content.FileProvider
import com.jalnenor.sync.data.api.AddTagsRequest
import com.jalnenor.sync.data.api.AndroidAppRelease
import com.jalnenor.sync.data.api.BulkDeleteRequest
import com.jalnenor.sync.data.api.GifItem
import com.jalnenor.sync.data.api.GifsPageResponse
import com.jalnenor.sync.data.api.JalneNorApi
import com.jalnenor.sync.data.api.MeResponse
import com.jalnenor.sync.data.api.SyncGif
import com.jalnenor.sync.data.api.SyncResponse
import com.jalnenor.sync.data.api.TagInfo
import com.jalnenor.sync.data.api.UploadResult
import com.jalnenor.sync.data.db.SyncedMediaDao
import com.jalnenor.sync.data.db.SyncedMediaEntity
import com.jalnenor.sync.di.BaseUrlHolder
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.withContext
import okhttp3.MultipartBody
import okhttp3.RequestBody
import retrofit2.Response

@Singleton
class MediaRepository @Inject constructor(
    internal val api: JalneNorApi,
    internal val dao: SyncedMediaDao,
    private val baseUrlHolder: BaseUrlHolder,
    @ApplicationContext internal val context: Context,
) {

    // Runs the call off the main thread; a non-2xx answer fails with its HTTP code.
    private suspend fun <T, R> call(
        what: String,
        request: suspend () -> Response<T>,
        map: (T) -> R,
    ): Result<R> = withContext(Dispatchers.IO) {
        // Any exception ends as a failure instead of reaching the caller, whether it comes from
        // the network, from converting the body or from map itself.
        try {
            val resp = request()
            val body = resp.body()
            // A 2xx answer with no body also fails, and its message carries that 2xx code; map
            // runs only on a non-null body.
            if (resp.isSuccessful && body != null) Result.success(map(body))
            else Result.failure(Exception("$what failed: ${resp.code()}"))
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    suspend fun fetchGifsPage(
        page: Int = 1,
        limit: Int = 40,
        sort: String? = null,
        order: String? = null,
        search: String? = null,
        favorite: Int? = null,
        tag: String? = null,
        folderId: Int? = null,
    ): Result<GifsPageResponse> = call("Load media", {
        // The arguments go by position, and here folderId sits ahead of favorite and tag, unlike
        // this method's own order, so this list must follow getGifs' parameter order whenever
        // either one changes.
        api.getGifs(page, limit, sort, order, search, folderId, favorite, tag)
    }) { it }

    suspend fun fetchGif(id: Int): Result<GifItem> = call("Load item", { api.getGif(id) }) { it }

    suspend fun toggleFavorite(id: Int): Result<Boolean> =
        call("Favorite", { api.toggleFavorite(id) }) { it.isFavorite }

    suspend fun deleteFromServer(id: Int): Result<Unit> = call("Delete", { api.deleteGif(id) }) { }

    suspend fun bulkDeleteFromServer(ids: List<Int>): Result<Int> =
        call("Delete", { api.bulkDelete(BulkDeleteRequest(ids)) }) { it.deleted }

    suspend fun addTag(id: Int, tag: String): Result<List<String>> =
        call("Add tag", { api.addTag(id, AddTagsRequest(listOf(tag))) }) { it.tags }

    suspend fun getAllTagsWithCounts(): Result<List<TagInfo>> = call("Load tags", { api.getAllTags() }) { it.tags }

    suspend fun getMe(): Result<MeResponse> = call("Load account", { api.me() }) { it }

    suspend fun fetchAndroidRelease(): Result<AndroidAppRelease> =
        call("Update check", { api.getLatestAndroidRelease() }) { it }

    suspend fun downloadAndroidUpdate(
        release: AndroidAppRelease,
        onProgress: (Float) -> Unit,
    ): Result<AppUpdateDownload> = withContext(Dispatchers.IO) { downloadAndroidUpdateFile(release, onProgress) }

    /**
     * Reads the URL live from the holder, so it reflects a server change made after this
     * repository was created.
     */
    fun getBaseUrl(): String = baseUrlHolder.url

    /** A path the server hands out, made absolute against [base] (the current server URL). */
    fun serverUrl(pathOrUrl: String, base: String = baseUrlHolder.url): String =
        if (pathOrUrl.startsWith("http")) pathOrUrl
        else "${base.trimEnd('/')}/${pathOrUrl.trimStart('/')}"

    suspend fun fetchSync(since: String?): Result<SyncResponse> = call("Sync", { api.sync(since) }) { it }

    /**
     * Saves the item's file under the app's files and records it, with the file's content URI in
     * localPath so that deleteLocalIds can remove it through the content resolver.
     */
    suspend fun downloadAndSave(gif: SyncGif, baseUrl: String): Result<SyncedMediaEntity> =
        withContext(Dispatchers.IO) {
            try {
                val url = serverUrl(gif.url, baseUrl)
                // mkdirs returns false when the folder already exists, and its result is ignored;
                // a folder that can't be made shows up as a failure when the file is opened for
                // writing.
                val dir = File(context.filesDir, "media").apply { mkdirs() }
                // The id prefix keeps items that share an original name in separate files, and
                // downloading the same id again overwrites its file.
                val file = File(dir, "${gif.id}_${safeName(gif.originalName)}")
                download(url, file)
                // getUriForFile throws if the file lies outside the paths the provider shares;
                // that error, like a failed download, reaches the catch before any row is written.
                val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
                // fileSize is measured from the written file, not taken from the server, and tags
                // are stored as one comma-joined string, so ["a","b"] becomes "a,b".
                val entity = SyncedMediaEntity(
                    id = gif.id,
                    fileHash = gif.fileHash,
                    localPath = uri.toString(),
                    url = gif.url,
                    thumbnailUrl = gif.thumbnailUrl,
                    name = gif.originalName,
                    mediaType = gif.mediaType,
                    fileSize = file.length(),
                    width = gif.width,
                    height = gif.height,
                    folderId = gif.folderId,
                    isFavorite = gif.isFavorite,
                    tags = gif.tags.joinToString(","),
                    createdAt = gif.createdAt,
                )
                // The row is written only after the file has been fully copied, so a failed
                // download leaves no row behind.
                dao.upsert(entity)
                Result.success(entity)
            } catch (e: Exception) {
                Result.failure(e)
            }
        }

    suspend fun deleteLocal(ids: List<Int>) = withContext(Dispatchers.IO) { deleteLocalIds(ids) }

    fun mediaCountFlow(): Flow<Int> = dao.countFlow()

    suspend fun totalSize(): Long = dao.totalSize()

    /** Removes every synced file and its row. */
    suspend fun clearAll() = withContext(Dispatchers.IO) { deleteLocalIds(dao.getAllIds()) }

    /** Downloads the item's share file into the cache folder that the FileProvider shares. */
    suspend fun downloadShareFileToCache(url: String, item: GifItem): Result<File> = withContext(Dispatchers.IO) {
        try {
            val dir = File(context.cacheDir, "shared").apply { mkdirs() }
            // The name is blank only when originalName is empty, because safeName replaces
            // characters instead of dropping them; item 12 with no name is saved as media_12.
            val name = safeName(item.originalName).ifBlank { "media_${item.id}" }
            // A later share of a file with the same name overwrites this file in the cache folder.
            val file = File(dir, name)
            // Unlike downloadAndSave, this passes url to the download as given, without serverUrl.
            download(url, file)
            Result.success(file)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    suspend fun upload(part: MultipartBody.Part, folderIdBody: RequestBody?): Result<UploadResult> =
        withContext(Dispatchers.IO) {
            try {
                val resp = api.upload(part, folderIdBody)
                // Only the first entry of results is read, so if the body holds several results,
                // only the first is reported.
                val result = resp.body()?.results?.firstOrNull()
                // The checks run in this order: an HTTP error is reported before a missing result,
                // and a result with success true but no id still fails.
                when {
                    !resp.isSuccessful -> Result.failure(Exception("Upload failed: ${resp.code()}"))
                    result == null -> Result.failure(Exception("Upload failed: no result"))
                    !result.success || result.id == null -> Result.failure(Exception(result.error ?: "Upload failed"))
                    else -> Result.success(result)
                }
            } catch (e: Exception) {
                Result.failure(e)
            }
        }

    private suspend fun download(url: String, target: File) {
        // Throws instead of returning Result; both callers wrap it in their own try.
        val resp = api.downloadFile(url)
        val body = resp.body()
        if (!resp.isSuccessful || body == null) throw Exception("Download failed: ${resp.code()}")
        // Both use blocks close the response body and the file stream even when copying fails, and
        // copyTo streams in chunks, so a large file is never held in memory whole.
        body.use { b -> target.outputStream().use { b.byteStream().copyTo(it) } }
    }

    /**
     * Replaces each character outside A-Z, a-z, 0-9, dot, underscore and hyphen with an underscore
     * and keeps the length, so "my cat (1).gif" becomes "my_cat__1_.gif".
     */
    private fun safeName(name: String) = name.replace(Regex("[^A-Za-z0-9._-]"), "_")
}
