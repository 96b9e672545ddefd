/*
 * Room access to synced media rows: listing, search, counts, deletes and in-place edits of the
 * favorite flag, tags and folder. The media lists come newest first by synced_at, and each Flow
 * query re-emits when the table changes, so writes through this DAO reach observers without a
 * manual refresh.
 */
package com.jalnenor.sync.data.db

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Upsert
import kotlinx.coroutines.flow.Flow

@Dao
interface SyncedMediaDao {
    @Query("SELECT * FROM synced_media ORDER BY synced_at DESC")
    suspend fun getAll(): List<SyncedMediaEntity>

    @Query("SELECT * FROM synced_media ORDER BY synced_at DESC")
    fun getAllFlow(): Flow<List<SyncedMediaEntity>>

    /**
     * Media with no folder form the root level; moveToFolder with a null folderId puts an item
     * here.
     */
    @Query("SELECT * FROM synced_media WHERE folder_id IS NULL ORDER BY synced_at DESC")
    fun getRootMediaFlow(): Flow<List<SyncedMediaEntity>>

    @Query("SELECT * FROM synced_media WHERE folder_id = :folderId ORDER BY synced_at DESC")
    fun getByFolderFlow(folderId: Int): Flow<List<SyncedMediaEntity>>

    @Query("SELECT * FROM synced_media WHERE id = :id")
    suspend fun getById(id: Int): SyncedMediaEntity?

    @Query("SELECT id FROM synced_media")
    suspend fun getAllIds(): List<Int>

    @Upsert
    suspend fun upsert(entity: SyncedMediaEntity)

    @Upsert
    suspend fun upsertAll(entities: List<SyncedMediaEntity>)

    @Query("DELETE FROM synced_media WHERE id = :id")
    suspend fun deleteById(id: Int)

    @Query("DELETE FROM synced_media WHERE id IN (:ids)")
    suspend fun deleteByIds(ids: List<Int>)

    @Query("DELETE FROM synced_media")
    suspend fun deleteAll()

    @Query("SELECT COUNT(*) FROM synced_media")
    suspend fun count(): Int

    @Query("SELECT COUNT(*) FROM synced_media")
    fun countFlow(): Flow<Int>

    /**
     * SUM over zero rows is NULL, so COALESCE makes an empty table report 0.
     */
    @Query("SELECT COALESCE(SUM(file_size), 0) FROM synced_media")
    suspend fun totalSize(): Long

    /**
     * Wraps the query in % wildcards for a substring match; an empty query matches every row.
     */
    @Query("SELECT * FROM synced_media WHERE name LIKE '%' || :query || '%' ORDER BY synced_at DESC")
    fun searchFlow(query: String): Flow<List<SyncedMediaEntity>>

    @Query("SELECT * FROM synced_media WHERE is_favorite = 1 ORDER BY synced_at DESC")
    fun getFavoritesFlow(): Flow<List<SyncedMediaEntity>>

    /**
     * Room binds the Boolean as 1 or 0, the same values getFavoritesFlow tests.
     */
    @Query("UPDATE synced_media SET is_favorite = :isFavorite WHERE id = :id")
    suspend fun setFavorite(id: Int, isFavorite: Boolean)

    @Query("UPDATE synced_media SET is_favorite = :isFavorite WHERE id IN (:ids)")
    suspend fun setFavoriteForIds(ids: List<Int>, isFavorite: Boolean)

    @Query("UPDATE synced_media SET tags = :tags WHERE id = :id")
    suspend fun setTags(id: Int, tags: String)

    @Query("UPDATE synced_media SET folder_id = :folderId WHERE id = :id")
    suspend fun moveToFolder(id: Int, folderId: Int?)

    /**
     * Applies one folder to every listed id in a single statement; null moves them all to the
     * root.
     */
    @Query("UPDATE synced_media SET folder_id = :folderId WHERE id IN (:ids)")
    suspend fun moveToFolderBulk(ids: List<Int>, folderId: Int?)
}
