package com.jalnenor.sync

import android.content.Context
import android.os.Looper
import androidx.core.content.FileProvider
import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ApplicationProvider
import com.jalnenor.sync.data.api.LoginRequest
import com.jalnenor.sync.data.repository.MediaRepository_Factory
import com.jalnenor.sync.di.AppModule
import com.jalnenor.sync.sync.SyncWorker
import kotlinx.coroutines.runBlocking
import mediaserver.MediaServerStub
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf

/**
 * The app's singletons built by AppModule's provides and the committed factories, as Hilt joins
 * them, against a fresh media server stand-in on 127.0.0.1.
 */
class TestGraph {
    val app: Context = ApplicationProvider.getApplicationContext<Context>().also { clearFileProviderRoots() }
    val server = MediaServerStub().start()
    val prefs = AppModule.provideSharedPreferences(app)
    val baseUrlHolder = AppModule.provideBaseUrlHolder(prefs)
    val cookieJar = AppModule.provideCookieJar(app)
    val client = AppModule.provideOkHttpClient(cookieJar, baseUrlHolder)
    val api = AppModule.provideJalneNorApi(AppModule.provideRetrofit(client))
    val db = AppModule.provideDatabase(app)
    val dao = AppModule.provideSyncedMediaDao(db)
    val dataStore = AppModule.provideDataStore(app)
    val repository = MediaRepository_Factory.newInstance(api, dao, baseUrlHolder, app)

    /** What a successful login leaves behind: the URL, the session cookie and the stored URL. */
    fun login() = runBlocking {
        baseUrlHolder.url = server.url
        prefs.edit().putString("base_url", server.url).apply()
        api.login(LoginRequest(MediaServerStub.USERNAME, MediaServerStub.PASSWORD))
        dataStore.edit { it[SyncWorker.KEY_BASE_URL] = server.url }
    }

    fun close() {
        db.close()
        server.stop()
    }
}

/**
 * FileProvider caches its roots statically, but each Robolectric test has its own files and cache
 * dirs: a root left from an earlier test would break this test's getUriForFile.
 */
fun clearFileProviderRoots() =
    (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()

/** Runs the main looper (viewModelScope) until [done] holds, failing after a few seconds. */
fun awaitUntil(what: String = "condition", done: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 10_000
    while (System.currentTimeMillis() < deadline) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        Thread.sleep(20)
    }
    fail("Timed out waiting for $what")
}
