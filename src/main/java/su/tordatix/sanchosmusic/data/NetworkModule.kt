package su.tordatix.sanchosmusic.data

import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * One OkHttp client for the API and the player's streams; it sends the stored token, when there
 * is one, as a Bearer header.
 */
class NetworkModule {
    private var sharedClient: OkHttpClient? = null

    @Synchronized
    fun getSharedClient(sessionStore: SessionStore): OkHttpClient = sharedClient ?: OkHttpClient.Builder()
        .addInterceptor { chain ->
            val token = runBlocking { sessionStore.token.first() }
            val request = chain.request().newBuilder()
            if (!token.isNullOrBlank()) request.header("Authorization", "Bearer $token")
            chain.proceed(request.build())
        }
        .build()
        .also { sharedClient = it }

    fun api(baseUrl: String, sessionStore: SessionStore): ApiService = Retrofit.Builder()
        .baseUrl(SessionStore.normalizeBaseUrl(baseUrl))
        .client(getSharedClient(sessionStore))
        .addConverterFactory(GsonConverterFactory.create())
        .build()
        .create(ApiService::class.java)
}
