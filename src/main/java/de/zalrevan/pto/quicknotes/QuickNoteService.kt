/*
 * An Android service that handles three intent actions. One appends a quick note taken from shared
 * text or a notification reply, then re-posts the notification along with any failure. One cancels
 * that notification while the device is unlocked. One opens the quick-note activity. Coroutine
 * work runs in a per-instance job that is a child of the application scope. Each command completes
 * the job after dispatching, so the job finishes when its launched work ends. Its completion
 * handler then stops the service for the latest start id.
 */
package de.zalrevan.pto.quicknotes

import android.app.KeyguardManager
import android.app.Service
import android.content.Intent
import android.os.IBinder
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.RemoteInput
import de.zalrevan.pto.R
import de.zalrevan.pto.applicationScope
import de.zalrevan.pto.fileHelper
import de.zalrevan.pto.logger
import de.zalrevan.pto.preferencesRepository
import de.zalrevan.pto.ptoApplication
import de.zalrevan.pto.util.tryNotify
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import kotlinx.coroutines.plus
import timber.log.Timber
import java.time.LocalDateTime

class QuickNoteService : Service() {

    /**
     * This combines the application scope's context with scopeJob, so cancelling either one
     * cancels the launched work.
     */
    private lateinit var serviceScope: CoroutineScope
    private lateinit var scopeJob: CompletableJob
    /**
     * This stays -1 until the first command arrives. stopSelf(int) stops the service only if this
     * id is still the newest start.
     */
    private var lastStartId = -1

    private lateinit var noteAppender: NoteAppender
    private lateinit var notifManager: NotificationManagerCompat

    override fun onBind(intent: Intent): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        scopeJob = Job(applicationScope.coroutineContext.job)
        serviceScope = applicationScope + scopeJob
        notifManager = NotificationManagerCompat.from(this)
        noteAppender = ptoApplication.noteAppender
        // Runs on completion or on cancellation, and stops only if no newer command has come since.
        scopeJob.invokeOnCompletion {
            stopSelf(lastStartId)
        }
    }

    override fun onDestroy() {
        // Cancelling here also completes scopeJob, which triggers its stopSelf handler.
        serviceScope.cancel()
        super.onDestroy()
    }

    override fun onStartCommand(intent: Intent?, intentFlags: Int, startId: Int): Int {
        lastStartId = startId
        // A command that reaches this instance after the job completed gets a fresh job, since a
        // completed job cancels whatever is launched into it.
        if (scopeJob.isCompleted) {
            scopeJob = Job(applicationScope.coroutineContext.job)
            serviceScope = applicationScope + scopeJob
            scopeJob.invokeOnCompletion { stopSelf(lastStartId) }
        }
        when (intent?.action) {
            ActionQuickNote -> {
                val noteText = intent.getStringExtra(Intent.EXTRA_TEXT)
                    ?: RemoteInput.getResultsFromIntent(intent)?.getString(KeyQuickNote)
                if (noteText != null) {
                    serviceScope.launch {
                        // The preferences read starts alongside the append and is awaited only
                        // when a notification is built.
                        val f = async { preferencesRepository.preferencesFlow.first() }
                        val reportedException = try {
                            noteAppender.appendNote(LocalDateTime.now(), noteText)
                            notifManager.tryNotify(
                                R.id.quicknotes_notification,
                                createNotification(applicationContext, f.await(), null)
                            )
                            // On success, returning here skips the error notification below; the
                            // null argument above means no error.
                            return@launch
                        } catch (e: Throwable) {
                            // Any failure from appending or posting is logged and then handed to
                            // the notification built below.
                            logger.suspendLogException(e, "append failed")
                            e
                        }
                        notifManager.tryNotify(
                            R.id.quicknotes_notification,
                            createNotification(applicationContext, f.await(), reportedException)
                        )
                    }
                }
            }

            ActionDismiss ->
                // Only cancel the notification while the device is unlocked.
                if (!(getSystemService(KEYGUARD_SERVICE) as KeyguardManager).isKeyguardLocked) {
                    notifManager.cancel(R.id.quicknotes_notification)
                }

            ActionLaunchActivity -> {
                startActivity(Intent(this, QuickNoteActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                try {
                    // The system may refuse this broadcast with a SecurityException. It is only
                    // logged, and the activity launch still stands.
                    sendBroadcast(Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS))
                } catch (e: SecurityException) {
                    Timber.w(e)
                }
            }
        }
        // complete() does not cancel launched children. The job waits for a running append to
        // finish before it completes and calls stopSelf.
        scopeJob.complete()
        // The service is not recreated after being killed unless a new command arrives.
        return START_NOT_STICKY
    }

    companion object {
        const val ActionDismiss = "de.zalrevan.pto.quicknotes.DISMISS_NOTIFICATION"
        const val ActionQuickNote = "de.zalrevan.pto.quicknotes.QUICKNOTE"
        const val ActionLaunchActivity = "de.zalrevan.pto.quicknotes.LAUNCH_ACTIVITY"
        /**
         * The RemoteInput result key that the note text is read from.
         */
        const val KeyQuickNote = "quicknote"
    }
}
