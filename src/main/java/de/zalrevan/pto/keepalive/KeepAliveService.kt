/*
 * Binds clients and, when the app's task is removed while the keep-alive signal is requested,
 * promotes itself to a short foreground service showing a notification; otherwise removal stops
 * it. Foreground lasts as long as a job in the application scope, whose cancellation in onDestroy
 * removes the notification.
 */
package de.zalrevan.pto.keepalive

import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Binder
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import de.zalrevan.pto.R
import de.zalrevan.pto.ptoApplication
import kotlinx.coroutines.Job
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.launch
import timber.log.Timber

class KeepAliveService : Service() {

    private val binder = Binder()

    private var stopForegroundJob: Job? = null

    override fun onBind(intent: Intent?): IBinder = binder

    override fun onCreate() {
        super.onCreate()
        Timber.i("onCreate")
    }

    override fun onDestroy() {
        Timber.i("onDestroy")
        // Cancelling runs the job's finally block before the service goes away.
        stopForegroundJob?.cancel()
        super.onDestroy()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Start commands do no work, and the system does not recreate the service after killing
        // it.
        return Service.START_NOT_STICKY
    }

    override fun onTaskRemoved(intent: Intent?) {
        val keepAliveSignal = ptoApplication.keepAliveSignal
        if (!keepAliveSignal.isKeepAliveRequested.value) {
            Timber.i("onTaskRemoved: keepAlive not active; stopping")
            stopSelf()
            return
        }
        // An active job means foreground is already on, so repeated task removals return early.
        stopForegroundJob?.also { if (it.isActive) return }

        Timber.i("onTaskRemoved: Cleared task of keeP! While-keepAlive-active")
        val notification = NotificationCompat.Builder(this, "keepalive")
            .setSmallIcon(R.drawable.ic_notif_small)
            .setContentTitle(getText(R.string.keepalive_notification_title))
            .setContentText(getText(R.string.keepalive_notification_content))
            .build()
        ServiceCompat.startForeground(
            this,
            R.id.keepalive_notification,
            notification,
            ServiceInfo.FOREGROUND_SERVICE_TYPE_SHORT_SERVICE,
        )
        // The job only waits; its finally block ends foreground whenever it is cancelled.
        stopForegroundJob = ptoApplication.applicationScope.launch {
            try {
                awaitCancellation()
            } finally {
                stopForeground(Service.STOP_FOREGROUND_REMOVE)
            }
        }

        super.onTaskRemoved(intent)
    }
}
