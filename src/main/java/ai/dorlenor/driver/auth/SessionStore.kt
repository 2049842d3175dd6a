/*
 * Keeps the driver session and app settings in one encrypted SharedPreferences file, opened once
 * per process by `get`. Each property reads its key on every access and falls back to a default,
 * and each write goes through `apply()`, so later reads see it at once while the disk write runs
 * in the background. Login state is also mirrored in a StateFlow, and only `setLoggedIn` and
 * `clearSession` keep the stored flag and the flow in step. Update failures are tracked as a
 * version paired with a consecutive count.
 */
package ai.dorlenor.driver.auth

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** Encrypted store for the driver session (cookies, auth token, base URL, login state) and app settings. */
class SessionStore private constructor(private val prefs: SharedPreferences) {

    /**
     * Seeded from the stored flag when the store is constructed; after that it changes only
     * through `setLoggedIn` and `clearSession`.
     */
    private val _loggedIn = MutableStateFlow(prefs.getBoolean(KEY_LOGGED_IN, false))
    val loggedIn: StateFlow<Boolean> = _loggedIn.asStateFlow()

    var baseUrl: String
        get() = prefs.getString(KEY_BASE_URL, null).orEmpty().ifBlank { "https://driver.app.example/" }
        set(value) {
            val normalized = if (value.endsWith("/")) value else "$value/"
            prefs.edit().putString(KEY_BASE_URL, normalized).apply()
        }

    /**
     * Reads the stored flag directly instead of the flow; both hold the same value as long as
     * writes go through this class.
     */
    fun isLoggedIn(): Boolean = prefs.getBoolean(KEY_LOGGED_IN, false)

    fun setLoggedIn(value: Boolean) {
        prefs.edit().putBoolean(KEY_LOGGED_IN, value).apply()
        // The flow is updated after the edit, so observers react only once the new value is
        // readable from prefs.
        _loggedIn.value = value
    }

    /** Bearer token; null while none is stored. Blank values remove it. */
    var authToken: String?
        get() = prefs.getString(KEY_AUTH_TOKEN, null)?.takeIf { it.isNotBlank() }
        set(value) {
            // Null or blank removes the key, so the getter returns null rather than an empty
            // string.
            prefs.edit().apply {
                if (value.isNullOrBlank()) remove(KEY_AUTH_TOKEN) else putString(KEY_AUTH_TOKEN, value)
                apply()
            }
        }

    /** Time of the last update check. */
    var lastUpdateCheckAt: Long
        get() = prefs.getLong(KEY_LAST_UPDATE_CHECK, 0L)
        set(value) = prefs.edit().putLong(KEY_LAST_UPDATE_CHECK, value).apply()

    /** Cached minimum supported version. */
    var cachedMinSupported: Int
        get() = prefs.getInt(KEY_MIN_SUPPORTED, 0)
        set(value) = prefs.edit().putInt(KEY_MIN_SUPPORTED, value).apply()

    // --- update failure tracking ---

    var lastFailedUpdateVersion: Int
        get() = prefs.getInt(KEY_FAILED_VERSION, 0)
        set(value) = prefs.edit().putInt(KEY_FAILED_VERSION, value).apply()

    /** Consecutive failure count for [lastFailedUpdateVersion]. */
    var updateFailedCount: Int
        get() = prefs.getInt(KEY_FAILED_COUNT, 0)
        set(value) = prefs.edit().putInt(KEY_FAILED_COUNT, value).apply()

    fun recordUpdateFailure(version: Int) {
        // Example: with stored version 42 and count 2, recording 42 stores a count of 3, while
        // recording 43 stores version 43 with a count of 1. Both keys are written in one edit, so
        // the pair stays consistent.
        val count = if (version == lastFailedUpdateVersion) updateFailedCount + 1 else 1
        prefs.edit()
            .putInt(KEY_FAILED_VERSION, version)
            .putInt(KEY_FAILED_COUNT, count)
            .apply()
    }

    fun clearUpdateFailure() {
        // After removal both getters return 0, so the next recorded failure starts at a count of
        // 1.
        prefs.edit().remove(KEY_FAILED_VERSION).remove(KEY_FAILED_COUNT).apply()
    }

    // --- last seen company / plate ---

    var lastSeenCompany: String?
        get() = prefs.getString(KEY_LAST_SEEN_COMPANY, null)?.takeIf { it.isNotBlank() }
        set(value) {
            prefs.edit().apply {
                if (value.isNullOrBlank()) remove(KEY_LAST_SEEN_COMPANY) else putString(KEY_LAST_SEEN_COMPANY, value)
                apply()
            }
        }

    var lastSeenPlate: String?
        get() = prefs.getString(KEY_LAST_SEEN_PLATE, null)?.takeIf { it.isNotBlank() }
        set(value) {
            prefs.edit().apply {
                if (value.isNullOrBlank()) remove(KEY_LAST_SEEN_PLATE) else putString(KEY_LAST_SEEN_PLATE, value)
                apply()
            }
        }

    // --- booking alarm ---

    /** Switch for the booking alarm. Default ON. */
    var bookingAlarmEnabled: Boolean
        get() = prefs.getBoolean(KEY_BOOKING_ALARM_ENABLED, true)
        set(value) = prefs.edit().putBoolean(KEY_BOOKING_ALARM_ENABLED, value).apply()

    /** Selected tone id. Default `nova`. */
    var bookingToneId: String
        get() = prefs.getString(KEY_BOOKING_TONE_ID, null)?.takeIf { it.isNotBlank() } ?: "nova"
        set(value) = prefs.edit().putString(KEY_BOOKING_TONE_ID, value).apply()

    /** Replay the tone until the booking is confirmed. Default ON. */
    var bookingReplayUntilConfirm: Boolean
        get() = prefs.getBoolean(KEY_BOOKING_REPLAY, true)
        set(value) = prefs.edit().putBoolean(KEY_BOOKING_REPLAY, value).apply()

    // --- availability / GPS sharing ---

    /** Desired dispatch availability. */
    var availabilityOnline: Boolean
        get() = prefs.getBoolean(KEY_AVAILABILITY_ONLINE, false)
        set(value) = prefs.edit().putBoolean(KEY_AVAILABILITY_ONLINE, value).apply()

    /**
     * Defaults to true, whereas availabilityOnline defaults to false.
     */
    var locationSharingEnabled: Boolean
        get() = prefs.getBoolean(KEY_LOCATION_SHARING_ENABLED, true)
        set(value) = prefs.edit().putBoolean(KEY_LOCATION_SHARING_ENABLED, value).apply()

    /** Serialized cookie blob. */
    fun loadCookieBlob(): String? = prefs.getString(KEY_COOKIES, null)

    fun saveCookieBlob(blob: String?) {
        prefs.edit().apply {
            // An empty blob removes the key, so `loadCookieBlob` returns null rather than "".
            if (blob.isNullOrEmpty()) remove(KEY_COOKIES) else putString(KEY_COOKIES, blob)
            apply()
        }
    }

    /** Removes cookies and the auth token, and marks the driver logged out and offline. */
    fun clearSession() {
        // One edit clears only the session keys; base URL, last seen company and plate, update
        // tracking and alarm settings survive logout.
        prefs.edit()
            .remove(KEY_COOKIES)
            .remove(KEY_AUTH_TOKEN)
            .putBoolean(KEY_LOGGED_IN, false)
            .putBoolean(KEY_AVAILABILITY_ONLINE, false)
            .apply()
        _loggedIn.value = false
    }

    companion object {
        /**
         * The file is opened by this name, so changing it orphans the data already stored.
         */
        private const val FILE_NAME = "a64_driver_session"
        private const val KEY_COOKIES = "cookies"
        private const val KEY_BASE_URL = "base_url"
        private const val KEY_LOGGED_IN = "logged_in"
        private const val KEY_AVAILABILITY_ONLINE = "availability_online"
        private const val KEY_LOCATION_SHARING_ENABLED = "location_sharing_enabled"
        private const val KEY_LAST_UPDATE_CHECK = "last_update_check_at"
        private const val KEY_MIN_SUPPORTED = "update_min_supported"
        private const val KEY_FAILED_VERSION = "update_failed_version"
        private const val KEY_FAILED_COUNT = "update_failed_count"
        private const val KEY_AUTH_TOKEN = "auth_token"
        private const val KEY_LAST_SEEN_COMPANY = "last_seen_company"
        private const val KEY_LAST_SEEN_PLATE = "last_seen_plate"
        private const val KEY_BOOKING_ALARM_ENABLED = "booking_alarm_enabled"
        private const val KEY_BOOKING_TONE_ID = "booking_tone_id"
        private const val KEY_BOOKING_REPLAY = "booking_replay_until_confirm"

        @Volatile
        private var instance: SessionStore? = null

        /**
         * Double-checked locking creates the store at most once, and it uses the application
         * context so no shorter-lived Context is kept.
         */
        fun get(context: Context): SessionStore {
            return instance ?: synchronized(this) {
                instance ?: create(context.applicationContext).also { instance = it }
            }
        }

        private fun create(appContext: Context): SessionStore {
            val masterKey = MasterKey.Builder(appContext)
                .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                .build()
            // Key names are encrypted with the deterministic AES256-SIV scheme, so the same name
            // always finds the same entry, and values use AES256-GCM.
            val prefs = EncryptedSharedPreferences.create(
                appContext,
                FILE_NAME,
                masterKey,
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
            )
            return SessionStore(prefs)
        }
    }
}
