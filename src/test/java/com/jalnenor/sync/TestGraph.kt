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
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import mediaserver.MediaServerStub
import okhttp3.Interceptor
import okhttp3.Response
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
    val network = TestNetwork()
    val client = AppModule.provideOkHttpClient(cookieJar, baseUrlHolder).newBuilder().addInterceptor(network).build()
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

/** A slow or broken network for chosen requests, picked by a part of their URL. */
class TestNetwork : Interceptor {
    private val held = ConcurrentHashMap<String, CountDownLatch>()
    private val failing = ConcurrentHashMap.newKeySet<String>()

    /** Answers to matching requests wait, as on a slow link, until the returned function runs. */
    fun hold(urlPart: String): () -> Unit {
        val latch = CountDownLatch(1).also { held[urlPart] = it }
        return { held.remove(urlPart); latch.countDown() }
    }

    /** The next matching request fails as a dropped connection does. */
    fun failOnce(urlPart: String) { failing += urlPart }

    override fun intercept(chain: Interceptor.Chain): Response {
        val url = chain.request().url.toString()
        failing.firstOrNull { it in url }?.let { failing.remove(it); throw IOException("Connection reset") }
        val response = chain.proceed(chain.request())
        held.entries.firstOrNull { it.key in url }?.value?.await(10, TimeUnit.SECONDS)
        return response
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

/** Runs the main looper for [ms] of real time, so that an answer which must not land would. */
fun runLooperFor(ms: Long) {
    val end = System.currentTimeMillis() + ms
    while (System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
}
