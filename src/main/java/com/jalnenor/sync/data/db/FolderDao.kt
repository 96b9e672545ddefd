/*
 * Room queries over the folders table; every list sorts by name, and the Flow variants re-emit
 * whenever the table changes, so observers see upserts and deletes without polling.
 */
package com.jalnenor.sync.data.db

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Upsert
import kotlinx.coroutines.flow.Flow

@Dao
interface FolderDao {
    @Query("SELECT * FROM folders ORDER BY name ASC")
    suspend fun getAll(): List<FolderEntity>

    /**
     * Roots need their own query because parent_id = NULL never matches in SQL, and the subfolder
     * queries take a non-null Int.
     */
    @Query("SELECT * FROM folders WHERE parent_id IS NULL ORDER BY name ASC")
    suspend fun getRootFolders(): List<FolderEntity>

    @Query("SELECT * FROM folders WHERE parent_id IS NULL ORDER BY name ASC")
    fun getRootFoldersFlow(): Flow<List<FolderEntity>>

    @Query("SELECT * FROM folders WHERE parent_id = :parentId ORDER BY name ASC")
    suspend fun getSubfolders(parentId: Int): List<FolderEntity>

    @Query("SELECT * FROM folders WHERE parent_id = :parentId ORDER BY name ASC")
    fun getSubfoldersFlow(parentId: Int): Flow<List<FolderEntity>>

    @Query("SELECT * FROM folders WHERE id = :id")
    suspend fun getById(id: Int): FolderEntity?

    @Upsert
    suspend fun upsert(folder: FolderEntity)

    /**
     * Inserts new ids and updates existing ones in place, keyed on the primary key id.
     */
    @Upsert
    suspend fun upsertAll(folders: List<FolderEntity>)

    @Query("DELETE FROM folders")
    suspend fun deleteAll()
}
