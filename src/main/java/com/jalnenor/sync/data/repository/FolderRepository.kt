/*
 * Serves folder data from the local DAO, as flows or one-shot reads, and refreshes it from the
 * API. fetchFolders requests one level of folders, turns each into a FolderEntity stamped with the
 * current time, and writes them through the DAO, so the flows then emit the stored rows. An HTTP
 * error, an empty body or a thrown exception comes back as a failed Result instead of propagating.
 */
package com.jalnenor.sync.data.repository

import com.jalnenor.sync.data.api.JalneNorApi
import com.jalnenor.sync.data.db.FolderDao
import com.jalnenor.sync.data.db.FolderEntity
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow

@Singleton
class FolderRepository @Inject constructor(
    private val api: JalneNorApi,
    private val dao: FolderDao,
) {
    fun rootFoldersFlow(): Flow<List<FolderEntity>> = dao.getRootFoldersFlow()
    fun subfoldersFlow(parentId: Int): Flow<List<FolderEntity>> = dao.getSubfoldersFlow(parentId)
    suspend fun getById(id: Int): FolderEntity? = dao.getById(id)
    suspend fun getAll(): List<FolderEntity> = dao.getAll()

    suspend fun fetchFolders(parentId: Int? = null): Result<List<FolderEntity>> = withContext(Dispatchers.IO) {
        try {
            val resp = api.getFolders(parentId)
            if (resp.isSuccessful && resp.body() != null) {
                val folders = resp.body()!!.folders.map {
                    // The time is read once per item, so the rows from one call can differ by a
                    // few milliseconds.
                    FolderEntity(it.id, it.name, it.parentId, it.gifCount, it.subfolderCount, System.currentTimeMillis())
                }
                dao.upsertAll(folders)
                Result.success(folders)
            } else Result.failure(Exception("Fetch folders failed: ${resp.code()}"))
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    suspend fun clearAll() {
        dao.deleteAll()
    }
}
