/*
 * Keeps the app gated while its version code is below the server's minimum supported one, and
 * fetches, checks and installs newer builds. A launch check or a retry from the forced screen runs
 * checkNow on the IO dispatcher. It reads the manifest and persists its floor, so later starts are
 * gated even offline. It then publishes forcedUpdate and downloadUrl, and downloads the APK only
 * while that version's failure budget allows. An APK whose SHA-256 matches the manifest goes to a
 * PackageInstaller session; a failed fetch or a mismatch is recorded against its version code.
 */
package ai.dorlenor.driver.update

import ai.dorlenor.driver.BuildConfig
import ai.dorlenor.driver.api.ApiClient
import ai.dorlenor.driver.api.UpdateManifest
import ai.dorlenor.driver.auth.SessionStore
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.withContext
import okhttp3.Request

/**
 * Self-update: reads the backend's update manifest, gates the app while this build is below its
 * `min_supported`, and downloads, verifies and installs a newer build.
 */
class UpdateChecker(private val context: Context, private val store: SessionStore) {

    // The cached floor holds the gate even when the manifest can't be read.
    private val _forcedUpdate = MutableStateFlow(UpdatePolicy.isForced(BuildConfig.VERSION_CODE, store.cachedMinSupported))
    /**
     * Read-only view for the UI; only checkNow changes the value after construction.
     */
    val forcedUpdate: StateFlow<Boolean> = _forcedUpdate.asStateFlow()

    /** Where the update can be fetched by hand: the manifest's url once read. */
    @Volatile
    var downloadUrl: String = store.baseUrl
        /**
         * Volatile because checkNow writes it on an IO thread while other threads may read it.
         */
        private set

    /** On launch: checks at most once per [UpdatePolicy.DEFAULT_CHECK_INTERVAL_MS]. */
    suspend fun runLaunchCheck() {
        if (!BuildConfig.SELF_UPDATE_ENABLED) return
        val now = System.currentTimeMillis()
        // Due once a full interval has passed since the last stamp: with a last check at 0, a now
        // of exactly DEFAULT_CHECK_INTERVAL_MS is due and one millisecond less is not.
        if (!UpdatePolicy.shouldCheck(now, store.lastUpdateCheckAt)) return
        // Stamped before the check, so a check that throws still waits out the whole interval
        // before the next launch tries again.
        store.lastUpdateCheckAt = now
        checkNow()
    }

    /** From the forced-update screen: always checks. */
    suspend fun retryForced() {
        if (BuildConfig.SELF_UPDATE_ENABLED) checkNow()
    }

    private suspend fun checkNow() = withContext(Dispatchers.IO) {
        // Not wrapped in runCatching: a failing manifest read throws out of checkNow, and the
        // cached floor, the gate and downloadUrl keep their old values.
        val manifest = fetch("${store.baseUrl}api/driver/update-manifest") {
            ApiClient.json.decodeFromString(UpdateManifest.serializer(), it.string())
        }
        store.cachedMinSupported = manifest.minSupported
        manifest.url?.let { downloadUrl = it }
        // Forced only when the build is strictly below the floor: version 9 against 10 is gated,
        // 10 against 10 is not.
        _forcedUpdate.value = UpdatePolicy.isForced(BuildConfig.VERSION_CODE, manifest.minSupported)
        if (UpdatePolicy.updateAvailable(BuildConfig.VERSION_CODE, manifest.versionCode) &&
            UpdatePolicy.shouldAttemptDownload(manifest.versionCode, store.lastFailedUpdateVersion, store.updateFailedCount)
        ) {
            // A missing url becomes an empty string; building a request from it throws inside
            // runCatching, so it counts as a failed attempt like any other failed download.
            val apk = runCatching { fetch(manifest.url.orEmpty()) { it.bytes() } }.getOrNull()
            // shaMatches ignores case and surrounding whitespace, and never matches a null or
            // blank digest, so a manifest without a digest never installs.
            if (apk == null || !UpdatePolicy.shaMatches(manifest.sha256, sha256(apk))) {
                store.recordUpdateFailure(manifest.versionCode)
            } else {
                install(apk)
                // Cleared once the session is committed; the install's outcome arrives later
                // through the receiver.
                store.clearUpdateFailure()
            }
        }
    }

    private fun <T> fetch(url: String, read: (okhttp3.ResponseBody) -> T): T =
        ApiClient.publicClient.newCall(Request.Builder().url(url).build()).execute().use { response ->
            check(response.isSuccessful) { "HTTP ${response.code} for $url" }
            // The body is read inside use, before the response is closed.
            read(response.body!!)
        }

    /**
     * Lowercase hex, two characters per digest byte, 64 in all.
     */
    private fun sha256(bytes: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

    /** Hands the APK to PackageInstaller; its result goes to [UpdateInstallReceiver]. */
    private fun install(apk: ByteArray) {
        val installer = context.packageManager.packageInstaller
        // A full install replaces the whole app package with the written APK.
        val sessionId = installer.createSession(PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL))
        installer.openSession(sessionId).use { session ->
            session.openWrite("update.apk", 0, apk.size.toLong()).use { out ->
                out.write(apk)
                // Flushes the written bytes to the session before the stream closes and the
                // session is committed.
                session.fsync(out)
            }
            val status = Intent(context, UpdateInstallReceiver::class.java).setAction(UpdateInstallReceiver.ACTION_INSTALL_STATUS)
            // The session id as request code gives each session its own PendingIntent. It is
            // mutable so the installer can add its status extras to the broadcast.
            val pending = PendingIntent.getBroadcast(
                context, sessionId, status, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE,
            )
            session.commit(pending.intentSender)
        }
    }
}
