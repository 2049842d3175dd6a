package ai.dorlenor.driver

import ai.dorlenor.driver.location.LocationService
import ai.dorlenor.driver.location.NotificationHelper
import ai.dorlenor.driver.net.DriverEventService
import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager

/**
 * Application class. Creates the app-wide notification channels (location tracking, assignments,
 * online status and booking alerts).
 *
 * They are created at the Application level so they exist before any service or activity component
 * posts to them.
 */
class DriverApp : Application() {

    /**
     * Runs once per process start. Creating a channel whose ID already exists leaves its
     * importance, sound and vibration unchanged, so running this again does no harm.
     */
    override fun onCreate() {
        super.onCreate()
        createLocationNotificationChannel()
        createAssignmentsNotificationChannel()
        createOnlineNotificationChannel()
        createBookingNotificationChannel()
    }

    private fun createOnlineNotificationChannel() {
        // Low importance: the persistent "online" notification, informational rather than an alert.
        val channel = NotificationChannel(
            DriverEventService.CHANNEL_ID,
            getString(R.string.online_channel_name),
            NotificationManager.IMPORTANCE_LOW,
        ).apply {
            // Name and description are read again on every launch, and recreating an existing
            // channel updates them, so a language change is picked up.
            description = getString(R.string.online_channel_desc)
        }
        val manager = getSystemService(NotificationManager::class.java)
        // getSystemService may return null; the channel is then not created, with no error raised.
        manager?.createNotificationChannel(channel)
    }

    /**
     * Changing importance, sound or vibration here has no effect where this channel ID already
     * exists; that needs a new ID.
     */
    private fun createBookingNotificationChannel() {
        // IMPORTANCE_HIGH but silent: on API 26+ a channel's sound/vibration are fixed at creation,
        // so the channel itself plays no sound and vibrates not. setBypassDnd(true) lets the alert
        // through Do Not Disturb.
        val channel = NotificationChannel(
            DriverEventService.BOOKING_CHANNEL_ID,
            getString(R.string.booking_channel_name),
            NotificationManager.IMPORTANCE_HIGH,
        ).apply {
            description = getString(R.string.booking_channel_desc)
            setSound(null, null)
            enableVibration(false)
            setBypassDnd(true)
        }
        val manager = getSystemService(NotificationManager::class.java)
        manager?.createNotificationChannel(channel)
    }

    private fun createLocationNotificationChannel() {
        // Low importance: visible about background tracking but silent. Must exist BEFORE
        // startForeground() is called or the foreground-service start fails on Android 8+.
        val channel = NotificationChannel(
            LocationService.CHANNEL_ID,
            getString(R.string.tracking_channel_name),
            NotificationManager.IMPORTANCE_LOW,
        ).apply {
            description = getString(R.string.tracking_channel_desc)
        }
        val manager = getSystemService(NotificationManager::class.java)
        manager?.createNotificationChannel(channel)
    }

    private fun createAssignmentsNotificationChannel() {
        // IMPORTANCE_DEFAULT: audible so a new trip is noticed even with the app in the background.
        // Must exist before anything posts to it, or Android 8+ drops the notification.
        val channel = NotificationChannel(
            NotificationHelper.CHANNEL_ID,
            getString(R.string.assignment_channel_name),
            NotificationManager.IMPORTANCE_DEFAULT,
        ).apply {
            description = getString(R.string.assignment_channel_desc)
        }
        val manager = getSystemService(NotificationManager::class.java)
        manager?.createNotificationChannel(channel)
    }
}
