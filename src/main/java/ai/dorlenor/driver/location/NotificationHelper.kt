/*
 * Shows a single assignment notification on the assignments channel; it cancels itself when tapped
 * and shows the full text through `BigTextStyle`. Because the ID is fixed, each new assignment
 * replaces the previous one rather than stacking. The permission check and the whole build and
 * notify step run inside `runCatching`, so a missing permission or any thrown exception leaves the
 * call doing nothing.
 */
package ai.dorlenor.driver.location

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat

/**
 * Assignment push notification. Android 13+ requires `POST_NOTIFICATIONS`;
 * if it is not granted the call is a no-op (never crash from a missing
 * runtime permission).
 */
object NotificationHelper {
    private const val NOTIFICATION_ID = 43
    const val CHANNEL_ID = "a64_driver_assignments"

    fun notifyAssignment(
        context: Context,
        title: String,
        text: String,
    ) {
        runCatching {
            // `return@runCatching` exits only the lambda, skipping the notification.
            if (!hasPostPermission(context)) return@runCatching
            val notification =
                NotificationCompat
                    .Builder(context, CHANNEL_ID)
                    .setContentTitle(title)
                    .setContentText(text)
                    .setStyle(NotificationCompat.BigTextStyle().bigText(text))
                    .setSmallIcon(android.R.drawable.ic_dialog_info)
                    .setAutoCancel(true)
                    .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                    .build()
            NotificationManagerCompat.from(context).notify(NOTIFICATION_ID, notification)
        }
    }

    /**
     * Below Android 13 no runtime permission exists, so this is true.
     */
    private fun hasPostPermission(context: Context): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) ==
            PackageManager.PERMISSION_GRANTED
}
