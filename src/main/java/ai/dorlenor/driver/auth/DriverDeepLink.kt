/*
 * Turns a URL string into one of three token-carrying link kinds by matching its path and reading
 * its `token` query parameter. `parse` builds a `URI`, trims the path, gets the token through
 * `tokenParam` and then picks the variant by exact path; any failure along the way returns null.
 */
package ai.dorlenor.driver.auth

import java.net.URI
import java.net.URLDecoder

/**
 * Parsed driver deep links: magic login, password set and invitation
 * acceptance.
 */
sealed interface DriverDeepLink {
    val token: String

    data class MagicLogin(override val token: String) : DriverDeepLink
    data class SetPassword(override val token: String) : DriverDeepLink
    data class AcceptInvitation(override val token: String) : DriverDeepLink

    companion object {
        /** Returns a native link, or null when [url] is not a driver deep link. */
        fun parse(url: String?): DriverDeepLink? {
            if (url.isNullOrBlank()) return null
            val uri = runCatching { URI(url) }.getOrNull() ?: return null
            // Trailing slashes are trimmed so that "/driver-login/" still matches PATH_LOGIN; only
            // the path is compared, and scheme and host are not looked at.
            val path = uri.path?.trimEnd('/') ?: return null
            // A missing or blank token rejects the link before the path is checked, so a known
            // path with no usable token still yields null.
            val token = tokenParam(uri.rawQuery)?.takeIf { it.isNotBlank() } ?: return null
            return when (path) {
                PATH_LOGIN -> MagicLogin(token)
                PATH_SET_PASSWORD -> SetPassword(token)
                PATH_ACCEPT -> AcceptInvitation(token)
                else -> null
            }
        }

        /** First `token` query value, URL-decoded when possible, raw otherwise. */
        private fun tokenParam(rawQuery: String?): String? {
            if (rawQuery.isNullOrEmpty()) return null
            return rawQuery.split('&').firstNotNullOfOrNull { param ->
                val eq = param.indexOf('=')
                // `eq <= 0` skips parameters with no '=' or with an empty name; the name must
                // equal "token" exactly, case included.
                if (eq <= 0 || param.substring(0, eq) != "token") {
                    null
                } else {
                    // `URLDecoder` turns "%2B" into '+' and '+' into a space, so "token=a%2Bb"
                    // gives "a+b"; a malformed escape such as "%zz" throws, and the raw text after
                    // '=' is kept instead.
                    runCatching {
                        URLDecoder.decode(param.substring(eq + 1), "UTF-8")
                    }.getOrElse { param.substring(eq + 1) }
                }
            }
        }

        const val PATH_LOGIN = "/driver-login"
        const val PATH_SET_PASSWORD = "/driver-set-password"
        const val PATH_ACCEPT = "/driver-accept"
    }
}
