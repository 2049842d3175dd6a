/*
 * Keeps the driver online from a foreground service that runs its coroutines on one IO scope: the
 * event stream, the heartbeat loop and, per booking, an alarm player. Events flow from
 * DriverEventStream into onEvent, which asks EventDedup whether to act on each event id. A booking
 * posts a notification tagged with its id and may start the alarm; a confirmation cancels the
 * alarm and clears the notification with that tag. Alarm settings are read from SessionStore at
 * the moment they are needed, and onDestroy cancels the whole scope.
 */
package ai.dorlenor.driver.net

import ai.dorlenor.driver.R
import ai.dorlenor.driver.alarm.AlarmSound
import ai.dorlenor.driver.alarm.ToneSynth
import ai.dorlenor.driver.api.ApiClient
import ai.dorlenor.driver.auth.SessionStore
import android.app.Notification
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Foreground service that keeps the driver "online": it reads the driver event stream, sends
 * heartbeats, and raises each new booking as a notification with the chosen alarm sound.
 */
class DriverEventService : Service() {
    private lateinit var store: SessionStore
    /**
     * SupervisorJob keeps one failing child, such as an alarm that throws, from cancelling the
     * stream and heartbeat loops.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val dedup = EventDedup()
    private var started = false

    /**
     * Only the latest alarm job is kept; a surfaced booking or a resolved confirmation cancels it.
     */
    @Volatile private var alarm: Job? = null

    override fun onCreate() {
        super.onCreate()
        store = SessionStore.get(applicationContext)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Called on every start, since a service begun with startForegroundService must promote
        // itself to the foreground promptly.
        startForeground(NOTIFICATION_ID, buildNotification())
        // Every start re-runs this, but only the first one starts the stream and the heartbeats.
        if (!started) {
            started = true
            scope.launch { DriverEventStream(store).run(::onEvent) }
            scope.launch { sendHeartbeats() }
        }
        // The system may recreate the service after killing it and then passes a null intent,
        // which is why intent is nullable.
        return START_STICKY
    }

    override fun onDestroy() {
        // Ends the stream, the heartbeat loop and any alarm; the alarm's finally block still stops
        // and releases its track.
        scope.cancel()
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    private suspend fun sendHeartbeats() {
        var lastSentMs = 0L
        while (scope.isActive) {
            val now = System.currentTimeMillis()
            if (HeartbeatPolicy.isDue(lastSentMs, now)) {
                // Failures are swallowed and still count as sent, so a failed heartbeat waits for
                // the next due time instead of being retried at once.
                runCatching { ApiClient.driverApi(store).heartbeat() }
                lastSentMs = now
            }
            // The clock is read again after the call, so the time spent on the request is not
            // added to the wait.
            delay(HeartbeatPolicy.delayUntilNextMs(lastSentMs, System.currentTimeMillis()))
        }
    }

    private fun onEvent(event: DriverEvent) {
        when (event) {
            is DriverEvent.Booked -> if (dedup.shouldSurfaceBooked(event.eventId)) {
                // Repeated Booked ids are skipped, so a replayed event neither notifies again nor
                // restarts the alarm.
                notifyBooking(event)
                if (store.bookingAlarmEnabled) startAlarm()
            }
            is DriverEvent.Confirmed -> if (dedup.shouldResolveConfirmed(event.eventId)) {
                // Cancels whichever alarm is playing, not only the one started for this event id.
                alarm?.cancel()
                getSystemService(NotificationManager::class.java)?.cancel(event.eventId, BOOKING_NOTIFICATION_ID)
            }
        }
    }

    private fun notifyBooking(event: DriverEvent.Booked) {
        val text = if (event.pickup != null && event.delivery != null) {
            getString(R.string.booking_notification_text_route, event.pickup, event.delivery)
        } else {
            getString(R.string.booking_notification_text, event.plate)
        }
        val notification = NotificationCompat
            .Builder(this, BOOKING_CHANNEL_ID)
            .setContentTitle(getString(R.string.booking_notification_title))
            .setContentText(text)
            .setSmallIcon(android.R.drawable.ic_dialog_alert)
            .setCategory(NotificationCompat.CATEGORY_ALARM)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .build()
        // Tagged with the event id, so its confirmation clears exactly this one.
        getSystemService(NotificationManager::class.java)?.notify(event.eventId, BOOKING_NOTIFICATION_ID, notification)
    }

    /** Plays the chosen sound once, or each period until cancelled when replay is on. */
    private fun startAlarm() {
        // Stops a running alarm first, so a second booking restarts the sound rather than
        // overlapping it.
        alarm?.cancel()
        val sound = AlarmSound.byId(store.bookingToneId)
        alarm = scope.launch {
            val pcm = ToneSynth.render(sound)
            // Two bytes per 16-bit sample in native order, so 1000 samples fill a 2000-byte direct
            // buffer.
            val bytes = ByteBuffer.allocateDirect(pcm.size * 2).order(ByteOrder.nativeOrder())
            bytes.asShortBuffer().put(pcm)
            val track = AudioTrack.Builder()
                .setAudioAttributes(
                    AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_ALARM)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build(),
                )
                .setAudioFormat(
                    AudioFormat.Builder()
                        .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                        .setSampleRate(ToneSynth.SAMPLE_RATE)
                        .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                        .build(),
                )
                .setBufferSizeInBytes(bytes.capacity())
                .setTransferMode(AudioTrack.MODE_STREAM)
                .build()
            try {
                track.play()
                do {
                    bytes.rewind()
                    track.write(bytes, bytes.capacity(), AudioTrack.WRITE_BLOCKING)
                    // Waits one period before checking replay, e.g. 1600 ms for SIREN, so with
                    // replay off the sound plays once and then the track stops.
                    delay((sound.periodS * 1000).toLong())
                } while (store.bookingReplayUntilConfirm)
            } finally {
                // Runs on cancellation too, because delay throws when the job is cancelled.
                track.stop()
                track.release()
            }
        }
    }

    private fun buildNotification(): Notification =
        NotificationCompat
            .Builder(this, CHANNEL_ID)
            .setContentTitle(getString(R.string.online_notification_title))
            .setContentText(getString(R.string.online_notification_text))
            .setSmallIcon(android.R.drawable.presence_online)
            .setOngoing(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .build()

    companion object {
        const val CHANNEL_ID = "a64_driver_online"
        const val BOOKING_CHANNEL_ID = "a64_driver_booking"
        // Distinct ids keep the online notification and the booking notifications from replacing
        // each other; bookings are also told apart by tag.
        private const val NOTIFICATION_ID = 44
        private const val BOOKING_NOTIFICATION_ID = 45

        fun start(context: Context) {
            ContextCompat.startForegroundService(context, Intent(context, DriverEventService::class.java))
        }

        fun stop(context: Context) {
            context.stopService(Intent(context, DriverEventService::class.java))
        }
    }
}
