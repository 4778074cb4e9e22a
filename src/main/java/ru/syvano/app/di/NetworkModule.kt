package ru.syvano.app.di

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent
import java.util.concurrent.TimeUnit
import javax.inject.Singleton
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import ru.syvano.app.data.api.AuthInterceptor
import ru.syvano.app.data.api.MilanaApi
import ru.syvano.app.data.api.SafeNumberTypeAdapterFactory
import ru.syvano.app.util.PrefsManager

@Module
@InstallIn(SingletonComponent::class)
object NetworkModule {
    /**
     * The one setting for the server address, e.g. http://127.0.0.1:8080 for the local replacement
     * server in stubs/server: the API, the socket and the avatars are formed from it. Unset, the
     * committed addresses stay.
     */
    const val SERVER_PROPERTY = "milana.server"
    private const val BASE_URL = "https://app-server.example/"

    /** [committed] unless the server setting is set, in which case [path] under that server. */
    fun serverUrl(committed: String, path: String = "", scheme: String = "http"): String =
        System.getProperty(SERVER_PROPERTY)?.trimEnd('/')?.let { scheme + it.removePrefix("http") + path } ?: committed

    @Provides
    @Singleton
    fun provideGson(): Gson = GsonBuilder().registerTypeAdapterFactory(SafeNumberTypeAdapterFactory()).create()

    @Provides
    @Singleton
    fun provideAuthInterceptor(prefs: PrefsManager): AuthInterceptor = AuthInterceptor(prefs)

    @Provides
    @Singleton
    fun provideOkHttpClient(authInterceptor: AuthInterceptor): OkHttpClient = OkHttpClient.Builder()
        .addInterceptor(authInterceptor)
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .build()

    @Provides
    @Singleton
    fun provideRetrofit(client: OkHttpClient, gson: Gson): Retrofit = Retrofit.Builder()
        .baseUrl(serverUrl(BASE_URL, "/"))
        .client(client)
        .addConverterFactory(GsonConverterFactory.create(gson))
        .build()

    @Provides
    @Singleton
    fun provideMilanaApi(retrofit: Retrofit): MilanaApi = retrofit.create(MilanaApi::class.java)
}
