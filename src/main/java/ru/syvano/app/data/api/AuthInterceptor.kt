/*
 * Adds the stored session id to each outgoing OkHttp request as a Bearer Authorization header,
 * when one is available.
 */
package ru.syvano.app.data.api

import javax.inject.Inject
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.runBlocking
import okhttp3.Interceptor
import okhttp3.Response
import ru.syvano.app.util.PrefsManager

class AuthInterceptor @Inject constructor(
    private val prefs: PrefsManager
) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val original = chain.request()
        // When no cached value exists, runBlocking holds this call's thread until the flow emits.
        // A null or empty sid sends the request unchanged.
        val sid = prefs.cachedSid
            ?: runBlocking { prefs.sid.firstOrNull() }

        val request = if (!sid.isNullOrEmpty()) {
            original.newBuilder()
                .addHeader("Authorization", "Bearer $sid")
                .build()
        } else {
            original
        }

        return chain.proceed(request)
    }
}
