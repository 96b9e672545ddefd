/*
 * Room database over two tables, media and folders, exposing one DAO for each; version 2 is
 * reached from version 1 through the migration defined here.
 */
package com.jalnenor.sync.data.db

import androidx.room.Database
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

@Database(entities = [SyncedMediaEntity::class, FolderEntity::class], version = 2, exportSchema = false)
abstract class AppDatabase : RoomDatabase() {
    abstract fun syncedMediaDao(): SyncedMediaDao
    abstract fun folderDao(): FolderDao

    companion object {
        /**
         * Adds three media columns with defaults so existing rows get 0 or an empty string,
         * matching the defaults the entity declares, then creates the folders table.
         */
        val MIGRATION_1_2 = object : Migration(1, 2) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE synced_media ADD COLUMN is_favorite INTEGER NOT NULL DEFAULT 0")
                db.execSQL("ALTER TABLE synced_media ADD COLUMN tags TEXT NOT NULL DEFAULT ''")
                db.execSQL("ALTER TABLE synced_media ADD COLUMN created_at TEXT NOT NULL DEFAULT ''")
                // IF NOT EXISTS keeps this step from failing when the folders table is already
                // present.
                db.execSQL("""
                    CREATE TABLE IF NOT EXISTS folders (
                        id INTEGER PRIMARY KEY NOT NULL,
                        name TEXT NOT NULL,
                        parent_id INTEGER,
                        gif_count INTEGER NOT NULL DEFAULT 0,
                        subfolder_count INTEGER NOT NULL DEFAULT 0,
                        cached_at INTEGER NOT NULL DEFAULT 0
                    )
                """.trimIndent())
            }
        }
    }
}
