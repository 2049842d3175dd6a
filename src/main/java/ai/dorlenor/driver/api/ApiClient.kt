package ai.dorlenor.driver.api

import ai.dorlenor.driver.auth.SessionStore
import com.jakewharton.retrofit2.converter.kotlinx.serialization.asConverterFactory
import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit

/**
 * Builds a [DriverApi] whose OkHttp client is wired with the persistent
 * [PersistentCookieJar]. One Retrofit service is cached for the current base URL
 * and rebuilt when the URL changes.
 */
object ApiClient {
    // The jar of the most recently built API client, kept so `clearCookies()` can wipe it.
    @Volatile
    private var cookieJar: PersistentCookieJar? = null

    internal val json =
        Json {
            // Unknown response fields are ignored, so new server fields don't break decoding.
            ignoreUnknownKeys = true
            explicitNulls = false // omit absent nullable request fields
            encodeDefaults = true // serialize default values explicitly
        }

    // Client without cookie jar or auth interceptors; it does not follow redirects.
    val publicClient: OkHttpClient by lazy { OkHttpClient.Builder().followRedirects(false).followSslRedirects(false).build() }

    /**
     * Volatile so the unlocked fast-path read sees a fully published pair.
     */
    @Volatile
    private var cached: Pair<String, DriverApi>? = null

    /**
     * Returns the cached [DriverApi] for the store's base URL, building a new one
     * when the URL has changed.
     */
    fun driverApi(store: SessionStore): DriverApi {
        val base = store.baseUrl
        cached?.let { (url, api) -> if (url == base) return api }
        synchronized(this) {
            // Check again under the lock, because another thread may already have built an API for
            // this URL.
            cached?.let { (url, api) -> if (url == base) return api }
            val api = build(store, base)
            cached = base to api
            return api
        }
    }

    /**
     * Wipe the session cookies of the API client's own jar ([cookieJar]), e.g. on sign-out.
     */
    fun clearCookies() {
        // This reaches only the jar of the latest built client. Streaming clients hold separate
        // jar instances.
        cookieJar?.clear()
    }

    /**
     * An OkHttpClient configured for cookie-authenticated SSE streaming.
     * It uses its own [PersistentCookieJar] over the same [store] with the same
     * interceptors; unlike the main client it has unbounded read/call timeouts so
     * the stream doesn't drop.
     */
    fun streamingClient(store: SessionStore): OkHttpClient {
        val jar = PersistentCookieJar(store)
        // Each call builds a new jar and client. A timeout of 0 means none in OkHttp, so an idle
        // stream is never cut.
        return OkHttpClient.Builder()
            .cookieJar(jar)
            .addInterceptor(UnauthorizedInterceptor(store, jar))
            .addInterceptor(BearerInterceptor(store))
            .addInterceptor(CsrfInterceptor(jar))
            .retryOnConnectionFailure(true)
            .readTimeout(0, TimeUnit.MILLISECONDS)
            .callTimeout(0, TimeUnit.MILLISECONDS)
            .build()
    }

    private fun build(store: SessionStore, baseUrl: String): DriverApi {
        val jar = PersistentCookieJar(store)
        // Replaced before the client exists. An older client's jar is no longer reachable by
        // clearCookies().
        cookieJar = jar
        val client =
            OkHttpClient.Builder()
                .cookieJar(jar)
                // Outermost, so it sees the final response of the chain.
                .addInterceptor(UnauthorizedInterceptor(store, jar))
                .addInterceptor(BearerInterceptor(store))
                .addInterceptor(CsrfInterceptor(jar))
                .addInterceptor(HttpLoggingInterceptor().apply { level = HttpLoggingInterceptor.Level.BASIC })
                .build()
        val mediaType = "application/json".toMediaType()
        return Retrofit.Builder()
            .baseUrl(baseUrl)
            .client(client)
            .addConverterFactory(json.asConverterFactory(mediaType))
            .build()
            .create(DriverApi::class.java)
    }
}
