package ai.dorlenor.driver.update

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.util.Log

/**
 * Receives the [PackageInstaller] session result for self-update installs.
 * Single-purpose: when the platform needs explicit user consent it hands us a confirm
 * [Intent] via [PackageInstaller.EXTRA_INTENT]; everything else is logged.
 */
class UpdateInstallReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // A missing status defaults to STATUS_FAILURE, so an intent without EXTRA_STATUS lands in
        // the else branch and is logged as a failure, never as a success.
        val status = intent.getIntExtra(
            PackageInstaller.EXTRA_STATUS,
            PackageInstaller.STATUS_FAILURE,
        )
        val message = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE)

        when (status) {
            PackageInstaller.STATUS_SUCCESS -> {
                Log.i(TAG, "Self-update installed successfully")
            }
            PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                // Launch the confirm intent the platform handed us via EXTRA_INTENT.
                @Suppress("DEPRECATION")
                val confirm = intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)
                if (confirm != null) {
                    // The context here is not an Activity, so startActivity needs NEW_TASK;
                    // without it the launch throws.
                    confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    // A launch failure is logged instead of crashing the receiver.
                    runCatching { context.startActivity(confirm) }
                        .onFailure { Log.w(TAG, "Could not launch installer confirm UI", it) }
                } else {
                    Log.w(TAG, "Pending user action but no confirm intent supplied")
                }
            }
            else -> {
                Log.w(TAG, "Self-update install did not complete (status=$status): $message")
            }
        }
    }

    companion object {
        const val ACTION_INSTALL_STATUS = "ai.dorlenor.driver.update.INSTALL_STATUS"
        private const val TAG = "UpdateInstall"
    }
}
