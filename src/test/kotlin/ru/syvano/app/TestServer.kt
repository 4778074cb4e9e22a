// Starts the stand-in backend from stubs/server (a replacement for the app's server, not the real one)
// in-process for tests and points the app's server setting at it; call shutdown() after.
package ru.syvano.app

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import ru.syvano.app.data.api.MilanaApi
import ru.syvano.app.di.NetworkModule
import ru.syvano.app.util.PrefsManager
import stubs.server.StubServer

object TestServer {
    /**
     * Must run before the application is created, since its components read this property.
     */
    fun start(): StubServer = StubServer().start().also {
        // A url ending in "/" is stored without it. call below appends the path to the url with
        // its slash.
        System.setProperty(NetworkModule.SERVER_PROPERTY, it.url.trimEnd('/'))
    }

    /** The app's own HTTP stack, as NetworkModule builds it, over [prefs]. */
    fun api(prefs: PrefsManager): MilanaApi = NetworkModule.run {
        // The same chain NetworkModule builds, so requests carry prefs' session through its auth
        // interceptor.
        provideMilanaApi(provideRetrofit(provideOkHttpClient(provideAuthInterceptor(prefs)), provideGson()))
    }

    /** A request as another signed-in user (by sid); returns the response body. */
    fun StubServer.call(sid: String, method: String, path: String, json: String? = null): String =
        OkHttpClient().newCall(Request.Builder().url(url + path).header("Authorization", "Bearer $sid")
            .method(method, json?.toRequestBody("application/json".toMediaType())).build()).execute().use { it.body!!.string() }
}

/** Runs the main looper (where viewModelScope works) until [cond] holds; delays on it pass in simulated time. */
fun waitUntil(timeoutMs: Long = 10_000, cond: () -> Boolean) {
    // The timeout is in real time, while the looper gains 50 ms of simulated time per step.
    val end = System.currentTimeMillis() + timeoutMs
    while (!cond()) {
        // check throws IllegalStateException, which AppDriver's waitFor catches.
        check(System.currentTimeMillis() < end) { "condition not met in $timeoutMs ms" }
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50))
        // A short real sleep lets network and other background threads progress.
        Thread.sleep(5)
    }
}
