/*
 * Hosts the pager fragment and routes incoming intents to it. Share and view intents go into the
 * paste view model's saved state, while page intents wait in pagerIntent until the "pager"
 * fragment is resumed and are then handed to it. Window insets, focus and keyboard visibility feed
 * state flows, and a combination of the last two decides whether soft input is wanted. While
 * started it applies the text-classifier preference; while resumed it binds the keep-alive service
 * after a delay and unbinds on pause.
 */
package de.zalrevan.pto

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.os.IBinder
import android.text.SpannableString
import android.view.View
import android.view.textclassifier.TextClassificationManager
import android.view.textclassifier.TextClassifier
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.core.graphics.Insets
import androidx.core.os.BundleCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.commit
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import de.zalrevan.pto.keepalive.KeepAliveService
import de.zalrevan.pto.page.PasteViewModel
import de.zalrevan.pto.page.PtoPageContract
import de.zalrevan.pto.page.PtoPagerFragment
import de.zalrevan.pto.quicknotes.QuickNotesNotifier
import de.zalrevan.pto.search.SearchViewModel
import de.zalrevan.pto.util.setSoftInputWanted
import de.zalrevan.pto.util.ui.InsetsProvider
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.combineTransform
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import java.time.LocalDate
import java.time.LocalTime
import kotlinx.coroutines.launch
import timber.log.Timber

class MainActivity(
) : AppCompatActivity(), MainPtoNavigation, InsetsProvider {

    val searchViewModel: SearchViewModel by viewModels { SearchViewModel.Factory }
    private val pasteViewModel: PasteViewModel by viewModels { PasteViewModel.Factory }

    /**
     * Page intent not yet delivered to a resumed pager; cleared after delivery and saved in
     * instance state so a pending one survives recreation.
     */
    private var pagerIntent: Intent? = null

    /**
     * Only logs; the binding itself, not these callbacks, is what matters here.
     */
    private val serviceConnection: ServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
            Timber.d("onServiceConnected")
        }

        override fun onServiceDisconnected(name: ComponentName?) {
            Timber.d("onServiceDisconnected")
        }
    }

    val pageInsets = MutableStateFlow(Insets.NONE)
    val isWindowFocused = MutableStateFlow(false)
    val isImeShown = MutableStateFlow(false)

    override fun onCreate(savedInstanceState: Bundle?) {
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_main)

        val content = findViewById<View>(R.id.fragment_container)
        // Bars and IME are merged so page padding also clears the keyboard; returning CONSUMED
        // stops the insets from reaching child views.
        ViewCompat.setOnApplyWindowInsetsListener(content) { _, insets ->
            pageInsets.value = insets.getInsets(
                WindowInsetsCompat.Type.systemBars() or WindowInsetsCompat.Type.ime()
            )
            isImeShown.value = insets.isVisible(WindowInsetsCompat.Type.ime())
            WindowInsetsCompat.CONSUMED
        }

        window.decorView.viewTreeObserver
            .addOnWindowFocusChangeListener { isWindowFocused.value = it }
        lifecycleScope.launch {
            // Updated after each check, so the condition compares against the focus seen with the
            // previous combined value.
            var prevFocused = isWindowFocused.value
            // Example: focus drops from true to false while the IME hides, so prevFocused is true,
            // focused is false and ime is false, and nothing is emitted; the wanted state stays
            // true for when focus returns.
            combineTransform(isImeShown, isWindowFocused) { ime, focused ->
                // showing always passes, hiding only while focus stays unchanged
                if (prevFocused && focused || ime) emit(ime)
                prevFocused = focused
            }.distinctUntilChanged().collect { setSoftInputWanted(this@MainActivity, it) }
        }

        // Restores an intent that was still waiting when the activity was recreated.
        pagerIntent = savedInstanceState?.let {
            BundleCompat.getParcelable(it, "pagerIntent", Intent::class.java)
        }
        val fragmentLifecycleCallbacks = object : FragmentManager.FragmentLifecycleCallbacks() {
            override fun onFragmentResumed(fm: FragmentManager, f: Fragment) {
                val intent = pagerIntent
                // Fires on every resume of any fragment, so the tag check limits delivery to the
                // pager, and only while an intent is pending.
                if (intent != null && f.tag == "pager") {
                    (f as PtoPageContract.PageIntentHandler).onPageIntent(intent)
                    pagerIntent = null
                }
            }
        }
        // Non-recursive: fragments nested inside the pager do not trigger the callback.
        supportFragmentManager.registerFragmentLifecycleCallbacks(fragmentLifecycleCallbacks, false)

        // On recreation the fragment manager restores the pager itself, and the launch intent was
        // already handled on first creation.
        if (savedInstanceState == null) {
            supportFragmentManager.commit {
                replace(R.id.fragment_container, PtoPagerFragment(), "pager")
            }
            checkPagerIntent(intent)
        }

        lifecycleScope.launch {
            lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) { observeTextClassifierPref() }
        }

        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.RESUMED) {
                // If the activity pauses within these 2 seconds the block is cancelled before
                // binding, and since the try is never entered no unbind runs either.
                delay(2000)
                try {
                    bindService(
                        Intent(this@MainActivity, KeepAliveService::class.java),
                        serviceConnection,
                        Context.BIND_AUTO_CREATE,
                    )
                    // Keeps the binding until the RESUMED block is cancelled, which then runs the
                    // unbind in finally.
                    awaitCancellation() // run until onPause
                } finally {
                    unbindService(serviceConnection)
                }
            }
        }
    }

    /**
     * Collected again on every return to STARTED, so the classifier is reapplied after each
     * restart, not only on changes.
     */
    private suspend fun observeTextClassifierPref() {
        preferencesRepository
            .preferencesFlow
            .map { it.isTextClassifierEnabled }
            .distinctUntilChanged()
            .collect {
                val textClassificationManager =
                    getSystemService(Context.TEXT_CLASSIFICATION_SERVICE) as TextClassificationManager
                // null restores the default classifier
                textClassificationManager.textClassifier =
                    if (it) null else TextClassifier.NO_OP
            }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        checkPagerIntent(intent)
    }

    override fun onResume() {
        super.onResume()
        // Reads the preferences once per resume rather than observing them.
        lifecycleScope.launch {
            val preferences = preferencesRepository.preferencesFlow.first()
            if (!preferences.isAutostartQuickNotes) return@launch
            val context = applicationContext
            (application as PtoApplication).applicationScope.launch {
                QuickNotesNotifier.showNotification(context, preferences)
            }
        }
    }

    override fun openSearch(query: SpannableString) {
        supportFragmentManager.findFragmentByTag("pager")?.let { PtoPageContract.showSearch(it, query) }
    }

    override fun checkPagerIntent(intent: Intent) {
        when (intent.action) {
            // Only these three actions and the page action are handled; any other action is
            // ignored.
            Intent.ACTION_SEND, Intent.ACTION_VIEW, Intent.ACTION_SEND_MULTIPLE -> {
                pasteViewModel.handle["de.zalrevan.pto.page.PASTE_INTENT"] = intent
            }
            "de.zalrevan.pto.ACTION_SHOW_PAGE" -> {
                supportFragmentManager.run {
                    // Clears every back stack entry so the pager is on top before the page is
                    // shown.
                    popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
                    // Stored before the check so that, if the pager is not resumed yet, the
                    // lifecycle callback delivers it later.
                    pagerIntent = intent
                    findFragmentByTag("pager")?.let { fragment ->
                        if (fragment.isResumed && fragment.tag == "pager") {
                            (fragment as PtoPageContract.PageIntentHandler).onPageIntent(pagerIntent!!)
                            pagerIntent = null
                        }
                    }
                }
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // A null value is stored when nothing is pending, and restoring then yields null again.
        outState.putParcelable("pagerIntent", pagerIntent)
    }

    companion object {
        const val EXTRA_INSERT_LINKS = "de.zalrevan.pto.INSERT_LINKS"

        /**
         * Builds the intent that checkPagerIntent routes to the pager; optional extras are only
         * added when their argument is non-null.
         */
        fun createPageIntent(
            context: Context,
            date: LocalDate,
            textRangeBound: IntRange? = null,
            searchText: SpannableString? = null,
            targetTime: LocalTime? = null,
            shouldAnimatePageChange: Boolean? = null,
        ): Intent {
            return Intent(context, MainActivity::class.java).apply {
                action = "de.zalrevan.pto.ACTION_SHOW_PAGE"
                // Stored as an epoch day, e.g. 1970-01-02 becomes 1.
                putExtra("de.zalrevan.pto.EPOCH_DAY", date.toEpochDay())
                // The range is split into two extras: 3..7 gives a start of 3 and an end of 7, the
                // end being inclusive.
                textRangeBound?.let { putExtra("de.zalrevan.pto.TEXT_SELECTION", it.start); putExtra("de.zalrevan.pto.TEXT_SELECTION_END", it.endInclusive) }
                searchText?.let { putExtra("de.zalrevan.pto.SEARCH_INPUT", it) }
                targetTime?.let { putExtra("de.zalrevan.pto.REMINDER_TEXT_SELECTION", it) }
                shouldAnimatePageChange?.let { putExtra("de.zalrevan.pto.ANIMATE_PAGE_CHANGE", it) }
            }
        }

        /**
         * Uses the index page date from the current preferences, without animation, selection or
         * search extras.
         */
        fun createIndexPageIntent(context: Context): Intent =
            createPageIntent(context, context.preferencesRepository.currentPreferences.indexPageDate)
    }
}
