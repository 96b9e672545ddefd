/*
 * One cached folder row; a null parentId makes it a root folder, which is what the root queries in
 * FolderDao select.
 */
package com.jalnenor.sync.data.db

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "folders")
data class FolderEntity(
    @PrimaryKey
    val id: Int,
    val name: String,
    @ColumnInfo(name = "parent_id")
    val parentId: Int? = null,
    @ColumnInfo(name = "gif_count")
    val gifCount: Int = 0,
    @ColumnInfo(name = "subfolder_count")
    val subfolderCount: Int = 0,
    @ColumnInfo(name = "cached_at")
    val cachedAt: Long = 0L
)
