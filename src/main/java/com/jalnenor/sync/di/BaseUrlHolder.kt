package com.jalnenor.sync.di

import android.content.SharedPreferences
import javax.inject.Inject
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Interceptor
import okhttp3.Response

/**
 * The server URL the user logged in to. Retrofit's base URL is fixed when it is built, so this
 * interceptor moves every request aimed at [DEFAULT_URL] to the current [url] when it is sent.
 */
class BaseUrlHolder @Inject constructor(
    sharedPrefs: SharedPreferences,
) : Interceptor {

    @Volatile
    var url: String = sharedPrefs.getString("base_url", null) ?: DEFAULT_URL

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val original = request.url.toString()
        val placeholder = "$DEFAULT_URL/"
        // Full URLs built from the current url (files, thumbnails) are left as they are.
        if (!original.startsWith(placeholder)) return chain.proceed(request)
        val target = ("${url.trimEnd('/')}/" + original.removePrefix(placeholder)).toHttpUrlOrNull()
            ?: return chain.proceed(request)
        return chain.proceed(request.newBuilder().url(target).build())
    }

    companion object {
        const val DEFAULT_URL = "https://media-server.example"
    }
}
