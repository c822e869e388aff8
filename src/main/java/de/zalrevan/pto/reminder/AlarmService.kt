/*
 * Runs a reminder alarm as a foreground service. An ACTION_ALARM intent publishes a Started state
 * and posts the foreground notification. Unless a ring job is already active, it also launches one
 * coroutine that waits, fades in the alarm ringtone, vibrates and reports the reminder as missed
 * if nobody intervenes. Mute and stop intents cancel that job, whose finally block silences sound
 * and vibration, marks the state muted and frees the wake lock. All coroutines run in a scope
 * owned by the service that onDestroy cancels, and a preferences collector stops the service once
 * event reminders are turned off.
 */
package de.zalrevan.pto.reminder

import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.media.Ringtone
import android.media.RingtoneManager
import android.net.Uri
import android.os.Binder
import android.os.Build
import android.os.IBinder
import android.os.PowerManager
import android.os.SystemClock
import android.os.VibrationAttributes
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.IntentCompat
import de.zalrevan.pto.R
import de.zalrevan.pto.logger
import de.zalrevan.pto.ptoApplication
import de.zalrevan.pto.reminder.AlarmServiceStateProvider.AlarmState
import de.zalrevan.pto.reminder.ReminderParser.Reminder
import kotlin.math.min
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.plus
import kotlinx.coroutines.withContext

class AlarmService : Service() {

    private val binder: Binder = Binder()
    private lateinit var stateProvider: AlarmServiceStateProvider

    private lateinit var scope: CoroutineScope
    /**
     * Never cleared in this class, so mute and stop leave it holding the last reminder that
     * arrived.
     */
    private var startedAlarmState: AlarmState.Started? = null
    /**
     * Mute and stop cancel the job and reset this to null, so the next ACTION_ALARM launches a
     * fresh job.
     */
    private var alarmJob: Job? = null

    override fun onCreate() {
        super.onCreate()
        stateProvider = ptoApplication.alarmServiceStateProvider
        // Adding SupervisorJob() replaces the application scope's Job, so this scope keeps the
        // other context elements but is not a child of it. Cancelling it in onDestroy ends only
        // this service's coroutines, and one failing child does not cancel the others.
        scope = ptoApplication.applicationScope + SupervisorJob()
        scope.launch {
            // stops the service once event reminders get disabled
            ptoApplication.preferencesRepository.preferencesFlow
                .collect {
                    if (!it.isEventRemindersEnabled) {
                        stopForeground(STOP_FOREGROUND_REMOVE)
                        stopSelf()
                    }
                }
        }
    }

    override fun onDestroy() {
        // Publishes Stopped before teardown so observers do not keep showing an alarm after the
        // service is gone, whichever path destroyed it.
        stateProvider.state = AlarmState.Stopped
        NotificationManagerCompat.from(this).cancel(R.id.reminder_notification_foreground)
        // Also cancels a running ring job, whose finally block then stops sound and vibration and
        // releases the wake lock.
        scope.cancel()
        super.onDestroy()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_ALARM -> {
                // A missing or unreadable reminder extra ends the command without touching state
                // or starting foreground.
                val reminder = IntentCompat.getParcelableExtra(intent!!, EXTRA_REMINDER, Reminder::class.java)
                    ?: return START_NOT_STICKY
                val alarmState = AlarmState.Started(reminder, false)
                startedAlarmState = alarmState
                stateProvider.state = alarmState
                // Launches only when no job is running. Otherwise the running job continues and only
                // startedAlarmState changes, so the missed notice uses the newest reminder.
                if (alarmJob?.isActive != true) {
                    alarmJob = scope.launch {
                        // Not reference counted, so each acquire below only replaces the timeout,
                        // and the single release in finally drops the lock however many acquires
                        // happened.
                        val wakeLock: PowerManager.WakeLock = getSystemService(PowerManager::class.java)
                            .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "pto:alarm_service")
                            .apply { setReferenceCounted(false) }
                        var ringtone: Ringtone? = null
                        var vibrator: Vibrator? = null
                        try {
                            // Covers the 10 s silent wait with 5 s to spare before the fade loop
                            // renews the lock.
                            wakeLock.acquire(15_000L)
                            delay(10_000)
                            val alarmUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)
                            ringtone = loadRingtone(alarmUri)
                            // Timeline from job start: 10 s of silence, about 120 s of fade-in,
                            // then a wait ending at fadeStart + 590 s, so the whole ring lasts
                            // about 10 minutes.
                            val fadeStart = SystemClock.elapsedRealtime()
                            val fadeIn = 120_000f
                            val startVolume = 0f
                            var volumeFactor = startVolume
                            // Setting the volume needs API 28; on older devices the ringtone plays
                            // at its normal volume from the start, while the loop below still
                            // waits out the fade time.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                                ringtone?.volume = volumeFactor
                            }
                            ringtone?.play()
                            // Every 500 ms the volume becomes elapsed / 120000, capped at 1; for
                            // example, 60,000 ms elapsed gives 0.5, and the loop ends after about
                            // 120 s. Each pass renews the wake lock for 1 s, longer than the
                            // delay.
                            while (volumeFactor < 1f) {
                                wakeLock.acquire(1_000L)
                                delay(500L)
                                val elapsed = SystemClock.elapsedRealtime() - fadeStart
                                volumeFactor = min(1f, startVolume + elapsed / fadeIn)
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                                    ringtone?.volume = volumeFactor
                                }
                            }
                            vibrator = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                                @Suppress("deprecation")
                                getSystemService(VIBRATOR_SERVICE) as Vibrator
                            } else {
                                getSystemService(VibratorManager::class.java).defaultVibrator
                            }
                            // The timings alternate off and on, starting with off: wait 1500 ms,
                            // vibrate 500 ms. Repeat index 0 loops this until cancel() in finally.
                            val alarmVibration = VibrationEffect.createWaveform(longArrayOf(1500, 500), 0)
                            // Alarm usage attributes need API 33; older versions vibrate with
                            // default attributes.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                                vibrator.vibrate(
                                    alarmVibration,
                                    VibrationAttributes.createForUsage(VibrationAttributes.USAGE_ALARM),
                                )
                            } else {
                                vibrator.vibrate(alarmVibration)
                            }
                            val timeout = 600_000L
                            // Time left until fadeStart + 590 s; after a 120 s fade that is about
                            // 600000 − 120000 − 10000 = 470000 ms.
                            val delayAfterFadeIn = fadeStart + timeout - SystemClock.elapsedRealtime() - 10_000
                            // Holds the lock 5 s beyond the wait so the missed notice below can be
                            // posted before it expires.
                            wakeLock.acquire(5_000 + delayAfterFadeIn)
                            delay(delayAfterFadeIn)
                            // Reached only when nobody muted or stopped the alarm in time. It
                            // reads the newest Started state, not necessarily the one that
                            // launched this job.
                            startedAlarmState?.let { AlarmAccessorImpl(this@AlarmService).notifyMissed(it.reminder, false) }
                        } finally {
                            // Runs on normal completion and on cancellation by mute, stop or
                            // onDestroy. Each cleanup step is wrapped separately so a failure in
                            // one still lets the rest run and the wake lock be released.
                            runCatching {
                                vibrator?.cancel()
                            }.onFailure {
                                logger.suspendLogException(it)
                            }
                            runCatching {
                                ringtone?.stop()
                            }.onFailure {
                                logger.suspendLogException(it)
                            }
                            stateProvider.setMuted()
                            wakeLock.release()
                        }
                    }
                }
                // Runs for every ACTION_ALARM, even while the ring job keeps going, so the
                // foreground notification shows the newest reminder.
                scope.launch {
                    startForeground(reminder)
                }
            }
            ACTION_MUTE_ALARM -> {
                // Cancelling runs the job's finally block, which silences the alarm and calls
                // setMuted. The service and its foreground notification stay up.
                alarmJob?.cancel()
                alarmJob = null
            }
            ACTION_STOP_ALARM -> {
                // Publishes Stopped before cancelling the job, then removes the notification and
                // ends the service.
                stateProvider.state = AlarmState.Stopped
                alarmJob?.cancel()
                alarmJob = null
                stopForeground(STOP_FOREGROUND_REMOVE)
                stopSelf()
            }
        }
        // A killed service is not restarted; a null intent matches no branch above and lands here
        // too.
        return START_NOT_STICKY
    }

    override fun onBind(intent: Intent): IBinder {
        return binder
    }

    /**
     * Loads on Dispatchers.IO. Looping is switched on for API 28+ so the ringtone keeps sounding
     * through the fade and the long wait.
     */
    private suspend fun loadRingtone(uri: Uri): Ringtone = withContext(Dispatchers.IO) {
        RingtoneManager.getRingtone(this@AlarmService, uri).apply {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                isLooping = true
            }
        }
    }

    /**
     * Builds the notification through AlarmAccessorImpl and promotes the service with the media
     * playback type. Any exception is logged and reported as false instead of propagating into the
     * launching coroutine.
     */
    private suspend fun startForeground(reminder: Reminder): Boolean {
        val notification = AlarmAccessorImpl(this).createNotification("reminder.foreground", reminder)
        try {
            ServiceCompat.startForeground(
                this, R.id.reminder_notification_foreground, notification,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK,
            )
            return true
        } catch (e: Exception) {
            logger.suspendLogException(e, "AlarmService.startForeground failed", "AlarmService")
            return false
        }
    }

    companion object {
        const val ACTION_ALARM: String = "de.zalrevan.pto.reminder.ALARM"
        const val ACTION_MUTE_ALARM: String = "de.zalrevan.pto.reminder.MUTE_ALARM"
        const val ACTION_STOP_ALARM: String = "de.zalrevan.pto.reminder.STOP_ALARM"
        const val EXTRA_REMINDER: String = "de.zalrevan.pto.reminder.REMINDER"
    }
}
