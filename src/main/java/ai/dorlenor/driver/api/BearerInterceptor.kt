package ai.dorlenor.driver.api

import ai.dorlenor.driver.auth.SessionStore
import okhttp3.Interceptor
import okhttp3.Response

/** Adds `Authorization: Bearer <token>` while the store holds a token. */
class BearerInterceptor(private val store: SessionStore) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val token = store.authToken ?: return chain.proceed(chain.request())
        return chain.proceed(chain.request().newBuilder().header("Authorization", "Bearer $token").build())
    }
}
