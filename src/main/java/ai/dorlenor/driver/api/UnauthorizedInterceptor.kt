package ai.dorlenor.driver.api

import ai.dorlenor.driver.auth.SessionStore
import okhttp3.Interceptor
import okhttp3.Response

/**
 * Igasugune 401 pärast sisselogimist tühjendab küpsised ja sessiooni
 * (SessionStore.clearSession()).
 * Voolu-eelsete endpointide 401 (vale e-post/parool/OTP) jäetakse puutumata.
 */
class UnauthorizedInterceptor(
    private val store: SessionStore,
    private val jar: PersistentCookieJar,
) : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val req = chain.request()
        val resp = chain.proceed(req)
        // The 401 response is still returned to the caller after clearing.
        if (resp.code == 401 && !isPreAuthPath(req.url.encodedPath)) {
            jar.clear()
            store.clearSession()
        }
        return resp
    }

    companion object {
        // Voolu-eelsed endpointid, mille 401 ei cleari sessiooni (vt klassi kommentaar).
        private val PRE_AUTH_ENDPOINTS = listOf(
            "api/driver/login",
            "api/driver/email-otp",
            "api/driver/signup",
            "api/driver/request-link",
            "api/driver/set-password",
            "api/driver/accept-invitation",
        )

        /**
         * Per-segment-matchimine: sobib täpne path või path, mis algab
         * endpoindi ja `/`-ga (nt `api/driver/accept-invitation/123`).
         * Algne `/` eemaldatakse enne võrdlemist.
         */
        fun isPreAuthPath(encodedPath: String): Boolean {
            // OkHttp's encodedPath always starts with "/", so trimming it matches the list
            // entries.
            val p = encodedPath.trimStart('/')
            // Appending "/" stops "api/driver/login-history" from matching "api/driver/login",
            // while "api/driver/login/x" still matches.
            return PRE_AUTH_ENDPOINTS.any { match -> p == match || p.startsWith(match + "/") }
        }
    }
}
