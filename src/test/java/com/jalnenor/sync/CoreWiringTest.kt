/*
 * Checks two parts of the AppModule wiring under Robolectric without any UI. The first test writes
 * a raw SQLite file in the old schema, then opens it through provideDatabase, so the database must
 * be upgraded in place rather than recreated. The second test builds the HTTP client once and then
 * changes holder.url between calls, so it checks that the base URL is read per request and not
 * fixed when the client is built.
 */
package com.jalnenor.sync

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import androidx.test.core.app.ApplicationProvider
import com.jalnenor.sync.di.AppModule
import com.jalnenor.sync.di.BaseUrlHolder
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CoreWiringTest {
    private val app = ApplicationProvider.getApplicationContext<Context>()

    @Test
    fun migrationFromVersionOneKeepsRowsWithDefaultsAndAddsFolders() = runBlocking {
        // The old file has to sit at the same path provideDatabase opens before the provider runs.
        // If it did not, the provider would create a new database and the upgrade path would never
        // be exercised.
        val file = app.getDatabasePath("jalnenor.db").apply { parentFile?.mkdirs() }
        SQLiteDatabase.openOrCreateDatabase(file, null).use { db ->
            db.execSQL(
                "CREATE TABLE synced_media (id INTEGER PRIMARY KEY NOT NULL, file_hash TEXT NOT NULL, " +
                    "local_path TEXT NOT NULL, url TEXT NOT NULL, thumbnail_url TEXT NOT NULL, name TEXT NOT NULL, " +
                    "media_type TEXT NOT NULL, file_size INTEGER NOT NULL, width INTEGER NOT NULL, " +
                    "height INTEGER NOT NULL, folder_id INTEGER, synced_at INTEGER NOT NULL)",
            )
            // The values fill all twelve old columns in table order: id 7, name 'seven.png', a
            // NULL folder_id and synced_at 5.
            db.execSQL(
                "INSERT INTO synced_media VALUES (7, 'h', 'content://x/7', '/f/7.png', '/t/7.png', 'seven.png', " +
                    "'image', 12, 1, 1, NULL, 5)",
            )
            // Setting the user_version to 1 marks the file as the old schema, so opening it
            // through provideDatabase starts from version 1.
            db.version = 1
        }

        val db = AppModule.provideDatabase(app)
        val row = AppModule.provideSyncedMediaDao(db).getById(7)!!
        assertEquals("seven.png", row.name)
        // The columns added after version 1 read back with their defaults: false for isFavorite,
        // and empty strings for tags and createdAt.
        assertFalse(row.isFavorite)
        assertEquals("", row.tags)
        assertEquals("", row.createdAt)
        // getAll only succeeds if the upgrade created the folders table, and the new table starts
        // out empty.
        assertTrue(AppModule.provideFolderDao(db).getAll().isEmpty())
        db.close()
    }

    @Test
    fun requestsGoToTheUrlSetAfterTheClientWasBuilt() = runBlocking {
        val prefs = AppModule.provideSharedPreferences(app)
        val holder = AppModule.provideBaseUrlHolder(prefs)
        // Nothing has been stored in the preferences yet, so the holder still reports its default
        // URL.
        assertEquals(BaseUrlHolder.DEFAULT_URL, holder.url)
        val client = AppModule.provideOkHttpClient(AppModule.provideCookieJar(app), holder)
        val api = AppModule.provideJalneNorApi(AppModule.provideRetrofit(client))

        // Each mock server queues exactly one answer, with a different username in each. If the
        // client kept its first base URL, the second call would not reach the second server and
        // would not get "b" back.
        MockWebServer().use { first ->
            MockWebServer().use { second ->
                first.enqueue(MockResponse().setBody("""{"id": 1, "username": "a"}"""))
                second.enqueue(MockResponse().setBody("""{"id": 2, "username": "b"}"""))
                holder.url = first.url("/").toString()
                assertEquals("a", api.me().body()!!.username)
                // The trailing slash is trimmed here, so the client must join a base URL that has
                // no slash to the API path. The path check below shows the result is still
                // /api/auth/me.
                holder.url = second.url("/").toString().trimEnd('/')
                assertEquals("b", api.me().body()!!.username)
                assertEquals("/api/auth/me", second.takeRequest().path)
            }
        }
    }
}
