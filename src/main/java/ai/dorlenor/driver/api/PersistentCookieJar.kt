package ai.dorlenor.driver.api

import ai.dorlenor.driver.auth.SessionStore
import java.util.concurrent.ConcurrentHashMap
import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl

/**
 * OkHttp [CookieJar] que persiste cookies en [SessionStore], de modo que la
 * sesión se reconstruye tras cerrar la app.
 *
 * Guarda TODAS las cookies recibidas (necesitamos `a64_csrf` para el header
 * `X-CSRFToken`).
 */
class PersistentCookieJar(private val store: SessionStore) : CookieJar {

    // host -> (nombre -> cookie).
    private val cookies = ConcurrentHashMap<String, MutableMap<String, Cookie>>()

    init {
        // Runs before first use, so requests after relaunch already carry the saved session.
        restore()
    }

    override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
        val host = url.host
        // Keyed by exact request host; a same-named cookie replaces the old one whatever its
        // domain or path.
        val bucket = this.cookies.getOrPut(host) { ConcurrentHashMap() }
        for (c in cookies) {
            bucket[c.name] = c
        }
        // Rewrites the whole blob on every response, expired cookies included.
        persist()
    }

    override fun loadForRequest(url: HttpUrl): List<Cookie> {
        val bucket = cookies[url.host] ?: return emptyList()
        val now = System.currentTimeMillis()
        // A cookie expiring exactly now is not sent.
        return bucket.values.filter { it.expiresAt > now && it.matches(url) }
    }

    /** Valor del CSRF token (para el header `X-CSRFToken`), o null si no hay cookie. */
    fun csrfToken(host: String): String? = cookies[host]?.get(CSRF_COOKIE_NAME)?.value

    fun clear() {
        cookies.clear()
        store.saveCookieBlob(null)
    }

    // Formato: una cookie por línea, campos separados por tabulador
    // (host, nombre, valor, expiresAt, dominio, path).
    private fun persist() {
        val sb = StringBuilder()
        for ((host, bucket) in cookies) {
            for (c in bucket.values) {
                sb.append(host).append('\t')
                    .append(c.name).append('\t')
                    .append(c.value).append('\t')
                    .append(c.expiresAt).append('\t')
                    .append(c.domain).append('\t')
                    .append(c.path).append('\n')
            }
        }
        store.saveCookieBlob(sb.toString())
    }

    private fun restore() {
        val blob = store.loadCookieBlob() ?: return
        for (line in blob.lineSequence()) {
            if (line.isBlank()) continue
            val p = line.split('\t')
            // Lines with fewer than six fields are skipped; secure and httpOnly are never stored,
            // so restored cookies lack them.
            if (p.size < 6) continue
            // Líneas con expiración no numérica se ignoran.
            val expiresAt = p[3].toLongOrNull() ?: continue
            val cookie = Cookie.Builder()
                .name(p[1])
                .value(p[2])
                .domain(p[4])
                .path(p[5])
                .expiresAt(expiresAt)
                .build()
            // A repeated name in the blob keeps the later line.
            cookies.getOrPut(p[0]) { ConcurrentHashMap() }[p[1]] = cookie
        }
    }

    companion object {
        const val CSRF_COOKIE_NAME = "a64_csrf"
    }
}
