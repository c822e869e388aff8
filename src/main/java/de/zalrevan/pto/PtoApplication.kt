/*
 * Builds the app's shared objects once per process when Android creates the application:
 * notification channels, one coroutine scope, preferences, logging, page storage, reminders, quick
 * notes, zip import and dark mode. Most objects go into lateinit fields that other code reaches
 * through getInstance, so they may only be read after onCreate has run. The single
 * applicationScope is handed to most of them. The Deferred fileHelper lets objects that take it be
 * built before the internal pages folder exists. Page writes raise the shared pageWriteSignal,
 * which the upcoming-page watcher listens to, and the reminder service is built on that watcher.
 */
package de.zalrevan.pto

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationChannelGroup
import android.app.NotificationManager
import android.content.Context

import androidx.core.app.NotificationManagerCompat
import androidx.emoji2.text.EmojiCompatInitializer
import androidx.lifecycle.ProcessLifecycleOwner

import de.zalrevan.pto.backup.ZipImporterImpl
import de.zalrevan.pto.files.PageContentService
import de.zalrevan.pto.files.PageRepository
import de.zalrevan.pto.files.PageWriteSignal
import de.zalrevan.pto.files.PtoPageContentServiceProvider
import de.zalrevan.pto.keepalive.KeepAliveSignal
import de.zalrevan.pto.page.undo.UndoHistory
import de.zalrevan.pto.preferences.DayFileLogger
import de.zalrevan.pto.preferences.MinuteTicker
import de.zalrevan.pto.preferences.PreferencesRepository
import de.zalrevan.pto.preferences.PtoFileHelper
import de.zalrevan.pto.quicknotes.DefaultNoteWriter
import de.zalrevan.pto.quicknotes.NoteAppender
import de.zalrevan.pto.quicknotes.QuickNotesNotifier
import de.zalrevan.pto.reminder.AlarmAccessorImpl
import de.zalrevan.pto.reminder.AlarmServiceStateProvider
import de.zalrevan.pto.reminder.AlarmSignal
import de.zalrevan.pto.reminder.AndroidWakeupScheduler
import de.zalrevan.pto.reminder.CachingWakeupScheduler
import de.zalrevan.pto.reminder.DismissedRemindersRepository
import de.zalrevan.pto.reminder.DismissedRemindersStore
import de.zalrevan.pto.reminder.ReminderParser
import de.zalrevan.pto.reminder.ReminderService
import de.zalrevan.pto.reminder.ReminderStatusPresenter
import de.zalrevan.pto.reminder.UpcomingPageWatcher
import de.zalrevan.pto.util.TimeProvider
import de.zalrevan.pto.util.UriInspectorImpl

import java.io.File
import java.io.IOException

import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

open class PtoApplication : Application() {

    /**
     * Built on first read, not in onCreate. preferencesRepository gets it only through a lambda,
     * so it is created only when something asks for it.
     */
    val uriInspector by lazy {
        UriInspectorImpl(
            contentResolver = contentResolver,
            ioContext = Dispatchers.IO,
        )
    }

    /**
     * Every lateinit field below is assigned in onCreate. Reading one before that throws
     * UninitializedPropertyAccessException.
     */
    lateinit var reminderService: ReminderService
    lateinit var logger: DayFileLogger
    lateinit var applicationScope: CoroutineScope
    lateinit var preferencesRepository: PreferencesRepository
    lateinit var todayProvider: TodayProvider
    /**
     * Await this rather than using filesDir directly. It completes only after the pages directory
     * has been created or found to exist.
     */
    lateinit var fileHelper: Deferred<PtoFileHelper>
    lateinit var pageContentServiceProvider: PtoPageContentServiceProvider
    lateinit var zipImporter: ZipImporterImpl
    lateinit var minuteTicker: MinuteTicker
    lateinit var alarmSignal: AlarmSignal
    lateinit var pageWriteSignal: PageWriteSignal
    lateinit var alarmServiceStateProvider: AlarmServiceStateProvider
    lateinit var keepAliveSignal: KeepAliveSignal
    lateinit var reminderStateRepository: DismissedRemindersRepository
    lateinit var reminderStatusPresenter: ReminderStatusPresenter
    lateinit var noteAppender: NoteAppender

    override fun onCreate() {
        super.onCreate()
        // Set first so that getInstance works for every object built below and for any component
        // Android starts afterwards.
        instance = this

        // This runs on every start. Android keeps an existing channel with the same id and only
        // refreshes its name, so settings the user changed are kept. Low importance means no
        // sound.
        NotificationManagerCompat.from(this).createNotificationChannel(NotificationChannel(
            "quicknotes",
            getText(R.string.quicknotes_notification_channel_title),
            NotificationManager.IMPORTANCE_LOW,
        ))

        // The backup and import channel ids come from string resources, so any code posting to
        // them must use those same resources.
        NotificationManagerCompat.from(this).createNotificationChannel(NotificationChannel(
            getString(R.string.backup_notification_channel),
            getText(R.string.backup_notification_channel_title),
            NotificationManager.IMPORTANCE_HIGH,
        ))

        NotificationManagerCompat.from(this).createNotificationChannel(NotificationChannel(
            "keepalive",
            getText(R.string.keepalive_notification_channel_title),
            NotificationManager.IMPORTANCE_LOW,
        ))

        NotificationManagerCompat.from(this).createNotificationChannel(NotificationChannel(
            getString(R.string.import_notification_channel),
            getText(R.string.import_notification_channel_title),
            NotificationManager.IMPORTANCE_HIGH,
        ))

        // At most four of this scope's coroutines run at once. SupervisorJob stops one failed
        // child from cancelling its siblings, and the handler logs exceptions that escape a
        // launch.
        applicationScope = CoroutineScope(
            Dispatchers.Default.limitedParallelism(4)
                    + SupervisorJob()
                    + CoroutineExceptionHandler { _, e ->
                        logger.logCriticalException(e, "uncaught coroutine exception")
                    }
        )

        // This file name matches the name the androidx PreferenceManager uses by default.
        val sharedPreferences = getSharedPreferences(
            "${packageName}_preferences", Context.MODE_PRIVATE
        )

        preferencesRepository = PreferencesRepository(
            sharedPreferences = sharedPreferences,
            scope = applicationScope,
            uriInspectorProvider = { uriInspector },
        )

        // Starts right away; the pages live in internal storage. A failure is kept in the Deferred
        // and rethrown to every awaiter instead of reaching the scope's handler.
        fileHelper = applicationScope.async {
            PtoFileHelper(filesDir).also {
                // mkdirs is false for a folder that exists already, so only both false is a failure
                if (!it.pagesDir.mkdirs() && !it.pagesDir.exists()) {
                    throw IOException("could not create internal pages directory")
                }
            }
        }

        val buildRev = getString(R.string.build_revision)

        // The logger receives the Deferred rather than a helper, so it can be built before the
        // pages directory is ready.
        logger = DayFileLogger(applicationScope, preferencesRepository, fileHelper, buildRev)

        // Launched rather than called, so onCreate never waits for logger setup.
        applicationScope.launch {
            logger.init()
        }

        // Keeps the previous handler and chains to it after logging, so the usual crash handling
        // still runs. The null check covers the case where none was installed.
        val previousExceptionHandler = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { t, e ->
            logger.logCriticalException(e, "uncaught exception")
            previousExceptionHandler?.uncaughtException(t, e)
        }

        minuteTicker = MinuteTicker(this, applicationScope, logger)
        todayProvider = TodayProvider(minuteTicker, preferencesRepository, TimeProvider.SYSTEM, applicationScope)

        alarmSignal = AlarmSignal()
        pageWriteSignal = PageWriteSignal()
        alarmServiceStateProvider = AlarmServiceStateProvider()
        keepAliveSignal = KeepAliveSignal(this, applicationScope, logger)
        // Resolves each day file by awaiting fileHelper. Page reads and writes therefore suspend
        // until the pages directory is ready, and they rethrow the IOException if it could not be
        // made. The page services and the upcoming-page watcher share this one repository.
        val pageRepository = PageRepository({ fileHelper.await().getDayFile(it) }, pageWriteSignal)
        // Every PageContentService gets a fresh UndoHistory, so undo steps are kept per service
        // and never shared between dates.
        pageContentServiceProvider = PtoPageContentServiceProvider(
            scope = applicationScope,
            createService = { scope, date ->
                PageContentService(
                    coroutineScope = scope,
                    currentDate = date,
                    pageRepository = pageRepository,
                    preferencesRepository = preferencesRepository,
                    fileHelper = fileHelper,
                    undoHistory = UndoHistory(),
                    keepAliveSignal = keepAliveSignal,
                    pageWriteSignal = pageWriteSignal,
                    mainContext = Dispatchers.Main,
                    ioContext = Dispatchers.IO,
                )
            },
        )

        // One caching scheduler is shared by the watcher and the reminder service, so both go
        // through the same cache in front of the Android scheduler.
        val wakeupScheduler = CachingWakeupScheduler(AndroidWakeupScheduler(this))
        val upcomingWatcher = UpcomingPageWatcher(
            scope = applicationScope,
            pageRepositoryProvider = { pageRepository },
            preferencesRepository = preferencesRepository,
            pageWriteSignal = pageWriteSignal,
            wakeupScheduler = wakeupScheduler,
            alarmSignal = alarmSignal,
            timeProvider = TimeProvider.SYSTEM,
            logger = logger,
            processLifecycleOwner = ProcessLifecycleOwner.get(),
        )

        val alarmAccessor = AlarmAccessorImpl(this)
        // Reminder settings live in their own "reminder" preferences file, separate from the main
        // preferences above.
        val reminderPreferences = getSharedPreferences("reminder", Context.MODE_PRIVATE)

        // Dismissed reminders are stored in a file at filesDir/state/reminders, not in shared
        // preferences.
        reminderStateRepository = DismissedRemindersRepository(
            DismissedRemindersStore(
                scope = applicationScope,
                stateFile = File(filesDir, "state/reminders"),
                ioContext = Dispatchers.IO,
                logger = logger,
            )
        )

        reminderService = ReminderService(
            scope = applicationScope,
            upcomingPageWatcher = upcomingWatcher,
            reminderSharedPreferences = reminderPreferences,
            preferencesRepository = preferencesRepository,
            reminderParser = ReminderParser(TimeProvider.SYSTEM),
            wakeupScheduler = wakeupScheduler,
            alarmSignal = alarmSignal,
            reminderNotifier = alarmAccessor,
            timeProvider = TimeProvider.SYSTEM,
            reminderStateRepository = reminderStateRepository,
            logger = logger,
        )

        // Each imported page raises the page-write signal for reminders, and an open page reloads.
        zipImporter = ZipImporterImpl(contentResolver, Dispatchers.IO) { date ->
            pageWriteSignal.emit(date, null)
            // The reload runs in its own coroutine, so the import callback returns at once. The
            // service is obtained with this coroutine as its scope. The null-safe call skips the
            // reload when no service comes back.
            applicationScope.launch {
                pageContentServiceProvider.obtainService(date, this, true)?.forceReloadContent()
            }
        }
        noteAppender = NoteAppender(preferencesRepository, DefaultNoteWriter(this))
        // The notifier is started in a launched coroutine and is not stored in a field.
        QuickNotesNotifier(applicationScope, keepAliveSignal, reminderService, alarmSignal, this).also {
            applicationScope.launch { it.start() }
        }
        reminderStatusPresenter = ReminderStatusPresenter(
            scope = applicationScope,
            reminderService = reminderService,
            minuteTicker = minuteTicker,
            timeProvider = TimeProvider.SYSTEM,
            alarmServiceStateProvider = alarmServiceStateProvider,
        )

        // Reminder notification channels, all in the "reminders" group.
        val notificationManager = alarmAccessor.notificationManager
        // The group is created before the channels below that set their group to it.
        notificationManager.createNotificationChannelGroup(NotificationChannelGroup(
            "reminders",
            getText(R.string.reminder_notifgroup_title),
        ))
        // Vibration and group are set inside apply, before the channel is registered. Once a
        // channel exists, Android lets the app change only its name and description.
        notificationManager.createNotificationChannel(NotificationChannel(
            "reminder",
            getText(R.string.reminder_notifchannel_normal_title),
            NotificationManager.IMPORTANCE_HIGH,
        ).apply {
            enableVibration(true)
            group = "reminders"
        })
        notificationManager.createNotificationChannel(NotificationChannel(
            "reminder.silent",
            getText(R.string.reminder_notifchannel_silent_title),
            NotificationManager.IMPORTANCE_LOW,
        ).apply {
            enableVibration(false)
            group = "reminders"
        })
        // Default importance with the sound cleared and vibration off, so these show without
        // making a noise.
        notificationManager.createNotificationChannel(NotificationChannel(
            "reminder.foreground.upcoming",
            getText(R.string.reminder_notifchannel_foreground_upcoming_title),
            NotificationManager.IMPORTANCE_DEFAULT,
        ).apply {
            enableVibration(false)
            setSound(null, null)
            group = "reminders"
        })
        notificationManager.createNotificationChannel(NotificationChannel(
            "reminder.foreground",
            getText(R.string.reminder_notifchannel_foreground_title),
            NotificationManager.IMPORTANCE_HIGH,
        ).apply {
            group = "reminders"
        })
        notificationManager.createNotificationChannel(NotificationChannel(
            "reminder.foreground.missed",
            getText(R.string.reminder_notifchannel_foreground_missed_title),
            NotificationManager.IMPORTANCE_HIGH,
        ).apply {
            group = "reminders"
        })
        // Launched only after every reminder channel above has been registered, so they all exist
        // by the time run starts.
        applicationScope.launch { reminderService.run() }

        // Emoji support counts as on when the preference has never been set.
        if (sharedPreferences.getBoolean("pref_support_emoji_enabled", true)) {
            EmojiCompatInitializer().create(this)
        }

        val darkModeController = DarkModeController(applicationScope, preferencesRepository)
        // Applied synchronously in onCreate, so the mode is in place before any activity starts.
        // An unset preference passes an empty string. start is launched afterwards.
        DarkModeController.applyDarkMode(sharedPreferences.getString("pref_darkmode", null) ?: "")
        applicationScope.launch { darkModeController.start() }
    }

    companion object {
        /**
         * Assigned at the top of onCreate. Calling getInstance before then throws
         * UninitializedPropertyAccessException.
         */
        private lateinit var instance: PtoApplication

        fun getInstance(): PtoApplication = instance
    }

}
