/*
 * Runs a bound Android service that holds the state shared by a folder import: a coroutine scope,
 * the current ImportState, a foreground flag and a synchronized set of inhibitors. Clients bind to
 * it and get a FolderImportController built over this service. Starting it with the foreground
 * action makes it a foreground data-sync service that shows an indeterminate progress
 * notification.
 */
package de.zalrevan.pto.backup

import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Binder
import android.os.IBinder

import androidx.core.app.NotificationManagerCompat
import androidx.core.app.ServiceCompat

import de.zalrevan.pto.R
import de.zalrevan.pto.getPtoApplication

import java.util.Collections

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.job
import kotlinx.coroutines.plus

/**
 * Service for importing a zip file into a folder.
 */
class FolderImportService : Service() {
    inner class LocalBinder : Binder() {
        /**
         * Each call to onBind makes a new binder and so a new controller, and every controller
         * uses this same service's state.
         */
        val controller = FolderImportController(this@FolderImportService)
    }

    override fun onBind(intent: Intent?): IBinder {
        return LocalBinder()
    }

    /**
     * Set only in onCreate, so reading it before then throws.
     */
    lateinit var scope: CoroutineScope

    val importState = MutableStateFlow<ImportState>(ImportState.None)

    val isForeground = MutableStateFlow(false)

    val inhibitors: MutableSet<Any?> = Collections.synchronizedSet<Any?>(mutableSetOf())

    var notifManager: NotificationManagerCompat? = null

    override fun onCreate() {
        super.onCreate()
        val ptoApplication = getPtoApplication()

        isForeground.value = false
        notifManager = NotificationManagerCompat.from(this)

        // This scope has its own SupervisorJob under the application job. One failed child
        // coroutine does not cancel the others, and cancelling it in onDestroy leaves the
        // application scope running.
        scope = ((ptoApplication.applicationScope) + SupervisorJob(parent = ptoApplication.applicationScope.coroutineContext.job))
    }

    override fun onDestroy() {
        scope.cancel()
        isForeground.value = false
        super.onDestroy()
    }

    override fun onStartCommand(
        intent: Intent?,
        flags: Int,
        startId: Int,
    ): Int {
        val action = intent?.action
        if (action == "de.zalrevan.pto.IMPORT_FOREGROUND") {
            val notification = buildNotification(this).apply {
                setProgress(10000, 5000, true)
            }.build()
            ServiceCompat.startForeground(
                this,
                R.id.import_notification,
                notification,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC,
            )
            isForeground.value = true
        }
        // If the system kills the service, it is not restarted.
        return START_NOT_STICKY
    }
}
