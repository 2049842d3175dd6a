/*
 * Checks that cookies are persisted through the session store, so they survive a process restart.
 * The same jar also serves the CSRF token and is scoped to its host. Clearing it erases the stored
 * blob.
 */
package ai.dorlenor.driver

import ai.dorlenor.driver.api.PersistentCookieJar
import ai.dorlenor.driver.auth.SessionStore
import androidx.test.core.app.ApplicationProvider
import okhttp3.Cookie
import okhttp3.HttpUrl.Companion.toHttpUrl
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import stubs.DriverTestRunner

@RunWith(DriverTestRunner::class)
class CookieJarTest {
    @get:Rule val harness = AppHarness()

    private val url = "http://127.0.0.1:8080/api/driver/login".toHttpUrl()

    private fun cookie(name: String, value: String, expiresAt: Long = Long.MAX_VALUE) =
        Cookie.Builder().name(name).value(value).domain("127.0.0.1").path("/").expiresAt(expiresAt).build()

    @Test
    fun cookiesOutliveTheJarExceptExpiredOnesAndClearingForgetsThem() {
        val jar = PersistentCookieJar(harness.store)
        // The cookie named old expired at epoch millisecond 1, so it must not come back.
        jar.saveFromResponse(url, listOf(cookie("a64_session", "s1"), cookie("a64_csrf", "c1"), cookie("old", "x", 1)))
        // A cookie with the same name replaces the earlier one: the session ends up with s2, not
        // s1.
        jar.saveFromResponse(url, listOf(cookie("a64_session", "s2")))

        // Drops the in-memory singletons, so the restored jar can only read what the store
        // persisted.
        harness.restartProcess()
        val restored = PersistentCookieJar(SessionStore.get(ApplicationProvider.getApplicationContext()))
        assertEquals(mapOf("a64_session" to "s2", "a64_csrf" to "c1"), restored.loadForRequest(url).associate { it.name to it.value })
        assertEquals("c1", restored.csrfToken("127.0.0.1"))
        assertEquals(emptyList<Cookie>(), restored.loadForRequest("http://localhost:8080/".toHttpUrl()))

        restored.clear()
        assertNull(harness.store.loadCookieBlob())
        assertEquals(emptyList<Cookie>(), PersistentCookieJar(harness.store).loadForRequest(url))
    }
}
