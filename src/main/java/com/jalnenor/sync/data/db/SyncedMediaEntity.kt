/*
 * One synced media row keyed by id; the last three columns carry defaultValue annotations matching
 * the defaults MIGRATION_1_2 adds.
 */
package com.jalnenor.sync.data.db

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * syncedAt defaults to the clock time when an instance is built without it; the DAO sorts its
 * media lists on it, newest first.
 */
@Entity(tableName = "synced_media")
data class SyncedMediaEntity(
    @PrimaryKey
    val id: Int,
    @ColumnInfo(name = "file_hash")
    val fileHash: String,
    @ColumnInfo(name = "local_path")
    val localPath: String,
    val url: String,
    @ColumnInfo(name = "thumbnail_url")
    val thumbnailUrl: String,
    val name: String,
    @ColumnInfo(name = "media_type")
    val mediaType: String,
    @ColumnInfo(name = "file_size")
    val fileSize: Long,
    val width: Int = 0,
    val height: Int = 0,
    @ColumnInfo(name = "folder_id")
    val folderId: Int? = null,
    @ColumnInfo(name = "synced_at")
    val syncedAt: Long = System.currentTimeMillis(),
    @ColumnInfo(name = "is_favorite", defaultValue = "0")
    val isFavorite: Boolean = false,
    @ColumnInfo(name = "tags", defaultValue = "''")
    val tags: String = "",
    @ColumnInfo(name = "created_at", defaultValue = "''")
    val createdAt: String = ""
)
