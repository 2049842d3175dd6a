/*
 * Looks up the token by the request's host on each call, then copies it into a header only when
 * the method can change state.
 */
package ai.dorlenor.driver.api

import okhttp3.Interceptor
import okhttp3.Response

/** Adds `X-CSRFToken` from the jar's `a64_csrf` cookie to state-changing requests. */
class CsrfInterceptor(private val jar: PersistentCookieJar) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val token = jar.csrfToken(request.url.host)
        // No token, or a safe method, sends the request through untouched.
        if (token == null || request.method in SAFE_METHODS) return chain.proceed(request)
        return chain.proceed(request.newBuilder().header("X-CSRFToken", token).build())
    }

    companion object {
        private val SAFE_METHODS = setOf("GET", "HEAD", "OPTIONS")
    }
}
