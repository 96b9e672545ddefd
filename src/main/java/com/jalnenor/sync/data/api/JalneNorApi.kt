/*
 * Retrofit service for the backend, covering auth, app release lookup, RabaDump media, folders,
 * gifs, tags, sync, upload and raw file download. Every call is a suspend function that returns a
 * Retrofit Response, so non-2xx statuses arrive as values that callers must check with
 * isSuccessful. Network failures still throw. Retrofit leaves out any query parameter or part
 * whose value is null, so the nullable arguments act as optional filters.
 */
package com.jalnenor.sync.data.api

import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.Streaming
import retrofit2.http.Url

interface JalneNorApi {

    @GET("api/auth/me")
    suspend fun me(): Response<MeResponse>

    @POST("api/auth/login")
    suspend fun login(
        @Body body: LoginRequest
    ): Response<LoginResponse>

    @GET("api/app/android/latest")
    suspend fun getLatestAndroidRelease(): Response<AndroidAppRelease>

    /**
     * Pages by limit and offset, unlike getGifs, which takes a page number.
     */
    @GET("api/rabadump/media")
    suspend fun getRabaDumpMedia(
        @Query("limit") limit: Int = 100,
        @Query("offset") offset: Int = 0,
        @Query("shuffle") shuffle: Int? = null,
        @Query("filter") filter: String? = null
    ): Response<RabaDumpMediaResponse>

    @POST("api/rabadump/save")
    suspend fun saveRabaDumpItem(
        @Body body: RabaDumpSaveRequest
    ): Response<RabaDumpSaveResponse>

    @GET("api/folders")
    suspend fun getFolders(
        @Query("parent_id") parentId: Int? = null
    ): Response<FoldersResponse>

    /**
     * Each null filter is dropped from the URL. The result is one GifsPageResponse page of at most
     * limit items.
     */
    @GET("api/gifs")
    suspend fun getGifs(
        @Query("page") page: Int = 1,
        @Query("limit") limit: Int = 40,
        @Query("sort") sort: String? = null,
        @Query("order") order: String? = null,
        @Query("search") search: String? = null,
        @Query("folder_id") folderId: Int? = null,
        @Query("favorites") favorites: Int? = null,
        @Query("tag") tag: String? = null
    ): Response<GifsPageResponse>

    @GET("api/gifs/{id}")
    suspend fun getGif(
        @Path("id") id: Int
    ): Response<GifItem>

    @DELETE("api/gifs/{id}")
    suspend fun deleteGif(
        @Path("id") id: Int
    ): Response<DeleteResponse>

    @POST("api/gifs/bulk-delete")
    suspend fun bulkDelete(
        @Body body: BulkDeleteRequest
    ): Response<BulkDeleteResponse>

    @POST("api/folders/move-gifs")
    suspend fun moveGifs(
        @Body body: MoveGifsRequest
    ): Response<MoveGifsResponse>

    @POST("api/gifs/{id}/favorite")
    suspend fun toggleFavorite(
        @Path("id") id: Int
    ): Response<FavoriteResponse>

    @GET("api/gifs/tags")
    suspend fun getAllTags(): Response<TagsResponse>

    @POST("api/gifs/{id}/tags")
    suspend fun addTag(
        @Path("id") id: Int,
        @Body body: AddTagsRequest
    ): Response<TagResponse>

    /**
     * Retrofit path-encodes the tag name before inserting it into the URL.
     */
    @DELETE("api/gifs/{id}/tags/{name}")
    suspend fun removeTag(
        @Path("id") id: Int,
        @Path("name") name: String
    ): Response<TagResponse>

    /**
     * With since left null, the parameter is omitted and only the limit is sent.
     */
    @GET("api/gifs/sync")
    suspend fun sync(
        @Query("since") since: String? = null,
        @Query("limit") limit: Int = 200
    ): Response<SyncResponse>

    /**
     * The file goes as a prebuilt multipart part. A null folderId sends no folder_id part.
     */
    @Multipart
    @POST("api/gifs/upload")
    suspend fun upload(
        @Part file: MultipartBody.Part,
        @Part("folder_id") folderId: RequestBody? = null
    ): Response<UploadResponse>

    /**
     * The URL here overrides the base path, and an absolute URL is used as is. Streaming leaves
     * the body unbuffered, so the caller must read and close the ResponseBody.
     */
    @Streaming
    @GET
    suspend fun downloadFile(
        @Url url: String
    ): Response<ResponseBody>
}
