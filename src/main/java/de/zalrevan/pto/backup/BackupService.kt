/*
 * Runs app backups as a foreground service: each start intent either zips the pages directory into
 * a cache file or copies a backup to the Downloads folder. The work runs in a coroutine under a
 * job that stops the service when it ends. Each new request first cancels and waits for the
 * previous coroutine held in backupJob, so a new run never overlaps the one before it. Backup
 * progress goes through a conflated channel into a throttled notification updater. The outcome is
 * posted as a separate result notification whose actions can share the zip or start this service
 * again to save it to Downloads.
 */
package de.zalrevan.pto.backup

import android.app.Notification.DEFAULT_SOUND
import android.app.Notification.DEFAULT_VIBRATE
import android.app.PendingIntent
import android.app.PendingIntent.FLAG_IMMUTABLE
import android.app.PendingIntent.FLAG_UPDATE_CURRENT
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.Build.VERSION.SDK_INT
import android.os.IBinder

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.FileProvider

import de.zalrevan.pto.R
import de.zalrevan.pto.logger
import de.zalrevan.pto.ptoApplication
import de.zalrevan.pto.util.tryNotify

import java.io.File

import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.consumeEach
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import kotlinx.coroutines.plus
import kotlinx.coroutines.withContext

class BackupService : Service() {

    private lateinit var notifManager: NotificationManagerCompat

    /**
     * Child of the application scope's job; its completion handler calls stopSelf, so the service
     * stops once this job and its children have finished.
     */
    private lateinit var serviceJob: CompletableJob
    private lateinit var serviceScope: CoroutineScope

    /**
     * The latest backup or save coroutine; each new request passes it to the next coroutine, which
     * cancels and joins it before starting its own work.
     */
    private var backupJob: Job? = null

    override fun onBind(intent: Intent): IBinder? = null

    override fun onCreate() {
        super.onCreate()

        notifManager = NotificationManagerCompat.from(this)

        // Parenting on the application job means cancelling the application scope also cancels
        // this job; invokeOnCompletion runs on normal completion and on cancellation alike,
        // stopping the service either way.
        serviceJob = Job(ptoApplication.applicationScope.coroutineContext.job)
            .also { job ->
                job.invokeOnCompletion { stopSelf() }
            }
        serviceScope = ptoApplication.applicationScope + serviceJob
    }

    override fun onDestroy() {
        // Cancels any running backup or save together with serviceJob.
        serviceScope.cancel()
        super.onDestroy()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_BACKUP -> {
                // Captured before backupJob is overwritten, so the new coroutine can wait for the
                // old one.
                val oldBackupJob = backupJob
                // Goes to the foreground with the same notification id that startBackup later
                // updates with progress.
                ServiceCompat.startForeground(
                    this,
                    R.id.backup_notification,
                    buildNotification().build(),
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC,
                )
                backupJob = serviceScope.launch {
                    startBackup(oldBackupJob)
                }
            }

            // Only matched on Q and later; on older versions this action is treated like an
            // unknown action.
            ACTION_SAVE_TO_DOWNLOADS if SDK_INT >= Build.VERSION_CODES.Q -> {
                val oldBackupJob = backupJob
                ServiceCompat.startForeground(
                    this,
                    R.id.backup_save_to_downloads_notification,
                    buildSaveToDownloadsNotification(
                        getText(R.string.backup_notification_saving_to_downloads_title),
                    ).apply {
                        setContentText(getText(R.string.backup_notification_saving_to_downloads_content))
                        setProgress(100, 50, true)
                    }.build(),
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC,
                )
                backupJob = serviceScope.launch {
                    saveBackupToDownloads(oldBackupJob)
                }
            }
        }

        // complete() lets serviceJob finish once its children do; for an unknown action nothing
        // was launched, so it completes at once and stopSelf runs.
        serviceJob.complete()

        // The service is not recreated if the system kills it.
        return START_NOT_STICKY
    }

    private suspend fun CoroutineScope.startBackup(oldJob: Job?) {
        // Waiting for the previous run keeps two coroutines from writing the same cache file or
        // notifications at the same time.
        oldJob?.cancelAndJoin()
        val pagesDir = ptoApplication.fileHelper.await().pagesDir

        // Removes the result of an earlier run before the new one starts.
        notifManager.cancel(R.id.backup_notification_result)

        // CONFLATED keeps only the newest (progress, total) pair, so send never suspends the zip
        // work and slow notification posting just skips intermediate values.
        val channel = Channel<Pair<Int, Int>>(Channel.CONFLATED)

        val progressJob = launch(Dispatchers.Default) {
            channel.consumeEach { (progress, total) ->
                notifManager.tryNotify(
                    R.id.backup_notification,
                    buildNotification().setProgress(total, progress, false).build(),
                )
                // Limits updates to about five per second; values sent during the pause overwrite
                // each other in the channel.
                delay(200)
            }
        }

        val backupFile = runCatching {
            // Every run uses the same path in cacheDir, which the share URI below points at.
            val backupFile = File(cacheDir, "pto_backup.zip")

            require(pagesDir.isDirectory) { "could not find base directory" }
            ZipBackup().backup(backupFile, pagesDir) { progress, total ->
                channel.send(progress to total)
            }

            backupFile
        }

        // the progress channel is never closed, so the progress updates are stopped here
        progressJob.cancel()
        // If this coroutine was cancelled, for example by a newer request, runCatching has
        // swallowed the CancellationException; ensureActive rethrows it here so no result
        // notification is posted.
        ensureActive()

        when (val backupExc = backupFile.exceptionOrNull()) {
            null -> {
                // getOrThrow cannot throw here because this branch is only taken when the
                // exception is null.
                val shareUri = FileProvider.getUriForFile(
                    this@BackupService, "$packageName.fileprovider", backupFile.getOrThrow())
                // With a fixed request code and FLAG_UPDATE_CURRENT, each successful backup
                // replaces the extras of the previous share intent.
                val shareIntent = PendingIntent.getActivity(
                    this@BackupService,
                    R.id.backup_share_intent,
                    Intent(Intent.ACTION_SEND)
                        .setType("application/octet-stream")
                        .putExtra(Intent.EXTRA_STREAM, shareUri),
                    FLAG_IMMUTABLE or FLAG_UPDATE_CURRENT,
                )

                notifManager.tryNotify(
                    R.id.backup_notification_result,
                    NotificationCompat.Builder(
                        this@BackupService,
                        getString(R.string.backup_notification_channel),
                    ).apply {
                        setSmallIcon(R.drawable.ic_backup)
                        setContentTitle(getText(R.string.backup_notification_title_success))
                        setDefaults(DEFAULT_SOUND or DEFAULT_VIBRATE)
                        setPriority(NotificationCompat.PRIORITY_HIGH)
                        addAction(0, getText(R.string.share), shareIntent)
                        if (SDK_INT >= Build.VERSION_CODES.Q) {
                            // Starts this service again with ACTION_SAVE_TO_DOWNLOADS as a
                            // foreground service, matching that path calling startForeground.
                            addAction(
                                0,
                                getText(R.string.backup_notification_save_to_downloads_action),
                                PendingIntent.getForegroundService(
                                    this@BackupService,
                                    R.id.backup_save_to_downloads_intent,
                                    Intent(this@BackupService, BackupService::class.java)
                                        .setAction(ACTION_SAVE_TO_DOWNLOADS),
                                    FLAG_IMMUTABLE or FLAG_UPDATE_CURRENT,
                                )
                            )
                        }
                    }.build(),
                )
            }

            else -> {
                logger.suspendLogException(backupExc, "backup failure")

                notifManager.tryNotify(
                    R.id.backup_notification_result,
                    NotificationCompat.Builder(
                        this@BackupService,
                        getString(R.string.backup_notification_channel),
                    ).apply {
                        setSmallIcon(R.drawable.ic_backup)
                        setContentTitle(getText(R.string.backup_notification_title_error))
                        // Shows the exception's class and message; BigTextStyle lets the full text
                        // expand.
                        setContentText(backupExc.toString())
                        setDefaults(DEFAULT_SOUND or DEFAULT_VIBRATE)
                        setPriority(NotificationCompat.PRIORITY_HIGH)
                        setStyle(NotificationCompat.BigTextStyle())
                    }.build(),
                )
            }
        }
    }

    private suspend fun saveBackupToDownloads(oldJob: Job?) {
        oldJob?.cancelAndJoin()

        // Both earlier results are cleared, so the backup notification and its actions disappear
        // once a save starts.
        notifManager.cancel(R.id.backup_save_to_downloads_notification_result)
        notifManager.cancel(R.id.backup_notification_result)

        val exc = runCatching {
            // The copy runs on the IO dispatcher so the file work stays off the service scope's
            // default context.
            withContext(Dispatchers.IO) {
                applicationContext.ptoApplication.fileHelper.await().backupToDownloads(applicationContext)
            }
        }.exceptionOrNull()
        // runCatching also catches CancellationException; a superseded save posts no result.
        currentCoroutineContext().ensureActive()

        if (exc != null) {
            logger.suspendLogException(exc, "save to downloads failed")
        }

        // Posted on success and failure alike; only the title and, on error, the expandable
        // exception text differ.
        notifManager.tryNotify(
            R.id.backup_save_to_downloads_notification_result,
            buildSaveToDownloadsNotification(
                getText(
                    when (exc) {
                        null -> R.string.backup_notification_saved_to_downloads_content_success
                        else -> R.string.backup_notification_saved_to_downloads_content_error
                    }
                )
            ).apply {
                if (exc != null) {
                    setContentText(exc.toString())
                    setStyle(NotificationCompat.BigTextStyle())
                }
            }.build(),
        )
    }

    private fun buildNotification(): NotificationCompat.Builder {
        return NotificationCompat.Builder(
            this,
            getString(R.string.backup_notification_channel),
        ).apply {
            setSmallIcon(R.drawable.ic_backup)
            setContentTitle(getText(R.string.backup_notification_title))
            // Starts indeterminate; progress updates replace it with a determinate bar of
            // setProgress(total, progress, false).
            setProgress(100, 50, true)
            setSilent(true)
            // Shows the foreground notification at once instead of letting the system delay it.
            setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE)
        }
    }

    private fun buildSaveToDownloadsNotification(
        contentTitle: CharSequence,
    ): NotificationCompat.Builder {
        return NotificationCompat.Builder(
            this,
            getString(R.string.backup_notification_channel),
        ).apply {
            setSmallIcon(R.drawable.ic_backup)
            setContentTitle(contentTitle)
            setSilent(true)
            // Low priority keeps the save notifications less prominent than the high-priority
            // backup result.
            setPriority(NotificationCompat.PRIORITY_LOW)
        }
    }

    companion object {
        /**
         * Intent actions matched in onStartCommand; the save action is also set on the pending
         * intent in the backup success notification.
         */
        private const val ACTION_BACKUP = "ACTION_BACKUP"
        private const val ACTION_SAVE_TO_DOWNLOADS = "ACTION_SAVE_TO_DOWNLOADS"
    }

}
