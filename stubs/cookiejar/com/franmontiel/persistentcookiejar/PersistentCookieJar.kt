// Stand-in for the PersistentCookieJar library, which no registry serves: an OkHttp CookieJar that
// keeps persistent cookies in SharedPreferences across app restarts, with only what this app calls.
package com.franmontiel.persistentcookiejar

import android.content.Context
import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

class PersistentCookieJar(context: Context) : CookieJar {

    private val prefs = context.getSharedPreferences("jalnenor_cookies", Context.MODE_PRIVATE)
    private val cookies = mutableMapOf<String, Cookie>()

    init {
        // Each entry is "<url the cookie came from> <Set-Cookie value>".
        prefs.all.values.forEach { stored ->
            val (url, header) = stored.toString().split(' ', limit = 2)
            val cookie = url.toHttpUrlOrNull()?.let { Cookie.parse(it, header) }
            if (cookie != null) cookies[key(cookie)] = cookie
        }
    }

    @Synchronized
    override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
        val editor = prefs.edit()
        cookies.forEach { cookie ->
            val key = key(cookie)
            this.cookies[key] = cookie
            // Session cookies end with the process, as in a browser.
            if (cookie.persistent) editor.putString(key, "${url.scheme}://${url.host}/ $cookie") else editor.remove(key)
        }
        editor.apply()
    }

    @Synchronized
    override fun loadForRequest(url: HttpUrl): List<Cookie> {
        val now = System.currentTimeMillis()
        val expired = cookies.filterValues { it.expiresAt < now }.keys
        if (expired.isNotEmpty()) {
            expired.forEach { cookies.remove(it) }
            prefs.edit().apply { expired.forEach { remove(it) } }.apply()
        }
        return cookies.values.filter { it.matches(url) }
    }

    @Synchronized
    fun clear() {
        cookies.clear()
        prefs.edit().clear().apply()
    }

    private fun key(cookie: Cookie) = "${cookie.domain}${cookie.path}|${cookie.name}"
}
