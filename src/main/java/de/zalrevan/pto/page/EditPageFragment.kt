/*
 * Shows one dated page in a scrolling editor and keeps the editor, the page's view model and the
 * top and bottom toolbars in step. The first non-null content from the view model is put into the
 * editor. From then on a TextSnapshotWatcher, acting as text watcher, input filter and span,
 * reports edits back with this view's contentSourceTag, and content that arrives with another tag
 * replaces the editor's text. Besides its own lifecycle the fragment drives activeLifecycle by
 * hand: CREATED, STARTED while the page is being dragged into view, RESUMED while it is the
 * current page. Back handling, start events, calendar results and paste requests are collected
 * only at those states. The menu and bottom bar are inflated on first need, a frame apart, and
 * isContentLoaded holds back text changes until the first content is in the editor.
 */
package de.zalrevan.pto.page

import android.Manifest
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.InputFilter
import android.text.Spanned
import android.view.KeyEvent
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.accessibility.AccessibilityNodeInfo
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.addCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.annotation.VisibleForTesting
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.Group
import androidx.core.app.NotificationManagerCompat
import androidx.core.os.HandlerCompat
import androidx.core.view.doOnLayout
import androidx.core.view.isVisible
import androidx.core.widget.NestedScrollView
import androidx.core.widget.doAfterTextChanged
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.viewModels
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.coroutineScope
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.lifecycle.viewmodel.MutableCreationExtras
import androidx.lifecycle.whenResumed
import de.zalrevan.pto.MainActivity
import de.zalrevan.pto.MainPtoNavigation
import de.zalrevan.pto.R
import de.zalrevan.pto.ptoApplication
import de.zalrevan.pto.files.PageContentService
import de.zalrevan.pto.files.PageContentService.EditorContent
import de.zalrevan.pto.page.calendar.CalendarQueryViewModel
import de.zalrevan.pto.page.content.EventContent
import de.zalrevan.pto.page.content.POSN_PATTERN
import de.zalrevan.pto.page.content.TextType
import de.zalrevan.pto.page.PtoPageContract.toPageTitle
import de.zalrevan.pto.page.media.MarkdownMediaIntentHandler
import de.zalrevan.pto.preferences.PtoPreferencesActivity
import de.zalrevan.pto.reminder.AlarmActivity
import de.zalrevan.pto.reminder.ReminderParser
import de.zalrevan.pto.reminder.ReminderParser.Reminder
import de.zalrevan.pto.reminder.ReminderStatusPresenter.ReminderStatus
import de.zalrevan.pto.search.MatchRange
import de.zalrevan.pto.search.SearchInputHelper
import de.zalrevan.pto.search.SpanCycler
import de.zalrevan.pto.textadjust.ButtonDragAdjustDetector
import de.zalrevan.pto.textadjust.EventReminderGenerator
import de.zalrevan.pto.textadjust.InvertedStepper
import de.zalrevan.pto.textadjust.LinearDragStepAdjustHandler
import de.zalrevan.pto.textadjust.SingleTextAdjustHandler
import de.zalrevan.pto.textadjust.TextGeneratorStepper
import de.zalrevan.pto.textadjust.TimeTextGenerator
import de.zalrevan.pto.textadjust.UndoStepper
import de.zalrevan.pto.util.awaitPostFrame
import de.zalrevan.pto.util.getWantedSelectionScrollPosition
import de.zalrevan.pto.widget.CustomSnackBar
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.PrintWriter
import java.io.StringWriter
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.time.temporal.ChronoUnit
import kotlin.math.abs
import kotlin.time.Duration.Companion.seconds

class EditPageFragment : Fragment(R.layout.fragment_edit_page), PtoPageContract.PageIntentHandler {

    /**
     * An async handler's messages are not held back by synchronous barriers. It posts
     * checkEditTextScrollRunnable after the scroll view's layout listeners have run, and a touch
     * removes that runnable again.
     */
    private val handler: Handler = HandlerCompat.createAsync(Looper.getMainLooper())
    /**
     * False until the first content has been set into the editor and the bars are shown. It is
     * reset in onDestroyView, so awaitContentLoaded waits again for the next view.
     */
    internal val isContentLoaded: MutableStateFlow<Boolean> = MutableStateFlow(false)

    internal lateinit var notifManager: NotificationManagerCompat

    /**
     * The getter reads activeLifecycle only when called. A direct reference here would still be
     * null, because activeLifecycle is initialised on a later line and needs this owner for its
     * constructor.
     */
    internal val activeLifecycleOwner: LifecycleOwner = object : LifecycleOwner {
        override val lifecycle: Lifecycle
            get() = activeLifecycle
    }
    /**
     * Set by hand: CREATED in onCreate, STARTED by deferredPauseHasPeekFocus, RESUMED by onResume
     * and startViewsStaggered, back to CREATED on pause (one frame later) or stop, and DESTROYED
     * in onDestroy.
     */
    internal val activeLifecycle = LifecycleRegistry(activeLifecycleOwner)

    /**
     * At most one navigation coroutine is tracked; launchNavigationJob cancels the previous one
     * when it stores a new one.
     */
    @VisibleForTesting
    var navigationJob: Job? = null

    /**
     * Launched in onPause to drop activeLifecycle to CREATED one frame later. onResume, onPause
     * and stopActiveLifecycle cancel it, so a pause followed at once by a resume leaves the page
     * active.
     */
    @VisibleForTesting
    var deferredActivationJob: Job? = null

    /**
     * The extras producer runs on first access of viewModel. currentDate must already be set by
     * onCreate by then, or the lateinit read throws. The activity-scoped search view model is
     * handed in so the page's search uses the shared input.
     */
    internal val viewModel: EditPageViewModel by viewModels(
        extrasProducer = {
            MutableCreationExtras(defaultViewModelCreationExtras).apply {
                set(PtoPageContract.CURRENT_DATE_KEY, currentDate)
                set(EditPageViewModel.SEARCH_VM_KEY, editorSearchViewModel)
            }
        },
        factoryProducer = { EditPageViewModel.Factory },
    )

    internal val calendarQueryViewModel: CalendarQueryViewModel by viewModels { CalendarQueryViewModel.Factory }

    /**
     * Gets the same page date as the page's view model through its creation extras.
     */
    internal val fileHintsViewModel: FileHintsViewModel by viewModels(
        extrasProducer = {
            MutableCreationExtras(defaultViewModelCreationExtras).apply {
                set(PtoPageContract.CURRENT_DATE_KEY, currentDate)
            }
        },
        factoryProducer = { FileHintsViewModel.Factory },
    )

    /**
     * Activity-scoped, so every page shares one instance. Only the page whose activeLifecycle is
     * RESUMED collects its paste requests.
     */
    internal val pasteViewModel: PasteViewModel by activityViewModels { PasteViewModel.Factory }

    /**
     * Activity-scoped: the search text typed on one page reaches the others through its
     * searchInput flow.
     */
    internal val editorSearchViewModel by activityViewModels<EditorSearchViewModel> { EditorSearchViewModel.Factory }

    /**
     * Registered as a property initialiser so it exists before the fragment is created, which
     * registerForActivityResult requires. The quick note notification is shown only when the
     * permission is granted.
     */
    private val quickNotePermissionRequest =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            if (granted) viewModel.showQuickNoteNotification()
        }

    /**
     * The result is passed on whether it is granted or denied;
     * calendarQueryViewModel.requestedDate has been set by the menu item that launched the
     * request.
     */
    private val calendarPermissionRequest =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            calendarQueryViewModel.onPermissionResult(granted)
        }

    /**
     * Taken from the fragment arguments in onCreate, falling back to today.
     */
    internal lateinit var currentDate: LocalDate

    private var scrollView: NestedScrollView? = null
    internal var editText: PtoPageEditText? = null
    internal var snackBar: CustomSnackBar? = null
    private var contentTextWatcher: TextSnapshotWatcher? = null
    private var toolbar: Toolbar? = null
    private var bottomToolbar: ViewGroup? = null
    internal var searchInputHelper: SearchInputHelper? = null
    internal var timeTextGenerator: TimeTextGenerator? = null
    /**
     * A fresh object for each view, compared by identity. Content that comes back carrying this
     * exact tag was produced by this view's own editor.
     */
    private var contentSourceTag: Any? = null

    /**
     * Set by text changes, Enter or Delete key releases, window focus, content replacement and
     * undo steps. It is consumed by the scroll view's next layout change, which schedules the
     * cursor scroll.
     */
    private var needsScrollToCursor = false
    /**
     * Set by the search input helper's callback. It is consumed on a layout change only when no
     * cursor scroll is pending at the same time.
     */
    internal var needsScrollToSearchMatch = false

    override fun onAttach(context: Context) {
        super.onAttach(context)
        notifManager = NotificationManagerCompat.from(requireContext())
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Long.MIN_VALUE marks a missing argument. For example, no arguments gives MIN_VALUE and
        // the page shows LocalDate.now(), while an argument of 0 gives 1970-01-01.
        val epochDay = arguments?.getLong("de.zalrevan.pto.EPOCH_DAY", Long.MIN_VALUE) ?: Long.MIN_VALUE
        val date = (if (epochDay == Long.MIN_VALUE) null else LocalDate.ofEpochDay(epochDay))
            ?: LocalDate.now()
        this.currentDate = date
        // The back callback below is bound to activeLifecycleOwner. OnBackPressedDispatcher adds
        // such a callback only while its lifecycle is at least STARTED, so back leaves search mode
        // on the active page only.
        activeLifecycle.currentState = Lifecycle.State.CREATED
        val backPressedCallback = requireActivity().onBackPressedDispatcher.addCallback(activeLifecycleOwner) {
            viewModel.setSearchMode(false)
        }
        // Starts disabled; the collector below mirrors isSearchMode into it for the whole life of
        // the fragment, not just its view.
        backPressedCallback.isEnabled = false
        lifecycleScope.launch {
            viewModel.isSearchMode.collect { isSearchMode ->
                backPressedCallback.isEnabled = isSearchMode
            }
        }
        // The active page starts what the text under the cursor asks for, and inserts calendar
        // events.
        lifecycleScope.launch {
            // Each time activeLifecycle reaches STARTED the three collectors are launched afresh,
            // and they are cancelled when it falls back to CREATED.
            activeLifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
                launch { viewModel.textTypePresenter.startEvent.collect(EditPageFragmentStartEventCollector(this@EditPageFragment)) }
                launch { calendarQueryViewModel.eventResults.collect(EditPageFragmentEventCollector(this@EditPageFragment)) }
                launch { calendarQueryViewModel.currentError.collect(EditPageFragmentErrorCollector(this@EditPageFragment)) }
            }
        }
    }

    override fun onDestroyView() {
        // Deactivates the page before the view references are cleared. Later callbacks check
        // editText for null and return when it is gone.
        stopActiveLifecycle()
        // the next view loads its content again
        isContentLoaded.value = false
        toolbar = null
        bottomToolbar = null
        scrollView = null
        contentTextWatcher = null
        editText = null
        snackBar = null
        searchInputHelper = null
        timeTextGenerator = null
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // A new tag per view means only edits from this view's watcher are skipped by the content
        // collector below.
        contentSourceTag = Any()

        val scrollBlockingLayout: ScrollBlockingLayout =
            view.findViewById(R.id.scrollBlockingLayout)
        val toolbarContainer: View = view.findViewById(R.id.toolbarContainer)
        val toolbar: Toolbar = view.findViewById(R.id.toolbar)
        val toolbarTitle: TextView = view.findViewById(R.id.toolbarTitle)
        val scrollView: NestedScrollView = view.findViewById(R.id.scrollView)
        val editText: PtoPageEditText = view.findViewById(R.id.editText)
        val progressBar: View = view.findViewById(R.id.progressBar)
        val prevHintsText: TextView = view.findViewById(R.id.prevHintsText)
        val nextHintsText: TextView = view.findViewById(R.id.nextHintsText)
        snackBar = view.findViewById(R.id.snackBar)

        bottomToolbar = view.findViewById(R.id.bottomToolbar)

        this.toolbar = toolbar
        this.scrollView = scrollView
        this.editText = editText
        // Both were just looked up from the inflated layout, so the non-null assertions hold for
        // this view.
        val snackBar = this.snackBar!!
        val bottomToolbar = this.bottomToolbar!!

        // On regaining window focus the cursor is brought back into view on the next layout pass.
        scrollBlockingLayout.windowFocusListener = { hasFocus ->
            if (hasFocus) needsScrollToCursor = true
        }

        // The watcher hands each content snapshot to the view model together with this view's tag.
        val contentTextWatcher = TextSnapshotWatcher(editText) { content ->
            viewModel.onContentChanged(content, contentSourceTag)
        }
        this.contentTextWatcher = contentTextWatcher

        // A touch cancels a pending cursor scroll so it cannot override the user's scroll, and
        // hides the hints for a while.
        scrollBlockingLayout.onTouchDownListener = {
            handler.removeCallbacks(checkEditTextScrollRunnable)
            fileHintsViewModel.triggerHide()
        }
        // A key that arrives while the editor lacks focus first moves focus to the editor.
        // Returning false lets the key be handled as usual.
        scrollBlockingLayout.keyInterceptor = { _: KeyEvent ->
            if (!editText.hasFocus()) editText.requestFocus()
            false
        }

        // Today and index navigate through the activity's pager, the notification item asks for
        // the notification permission first, and search only switches the view model into search
        // mode.
        toolbar.setOnMenuItemClickListener { item ->
            when (item.itemId) {
                R.id.today -> {
                    (requireActivity() as MainPtoNavigation).checkPagerIntent(
                        MainActivity.createPageIntent(requireContext(), LocalDate.now()))
                    true
                }
                R.id.index -> {
                    (requireActivity() as MainPtoNavigation).checkPagerIntent(
                        MainActivity.createIndexPageIntent(requireContext()))
                    true
                }
                R.id.showNotification -> {
                    quickNotePermissionRequest.launch(Manifest.permission.POST_NOTIFICATIONS)
                    true
                }
                R.id.search -> {
                    viewModel.setSearchMode(true)
                    true
                }
                else -> false
            }
        }

        // Tapping the title opens the date picker of the parent pager container.
        toolbarTitle.setOnClickListener {
            showDatePagePicker(currentDate)
        }
        // The progress bar stays visible until the first content arrives, so tapping it retries a
        // failed load.
        progressBar.setOnClickListener {
            viewModel.reloadContent()
        }
        editText.doAfterTextChanged {
            needsScrollToCursor = true
        }

        // Only the release of Enter or Delete schedules a cursor scroll.
        editText.setOnKeyListener { _, keyCode, event ->
            if (event.action == KeyEvent.ACTION_UP &&
                (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_DEL)) {
                needsScrollToCursor = true
            }
            // Ctrl+Z and Ctrl+Y are consumed; other keys go on to the editor.
            UndoRedoKeyListener(this).onKey(editText, keyCode, event)
        }
        // An accessibility paste first marks a command boundary in the watcher; the paste itself
        // is still done by the default handling in super.
        editText.accessibilityDelegate = object : View.AccessibilityDelegate() {
            override fun performAccessibilityAction(host: View, action: Int, args: Bundle?): Boolean {
                when (action) {
                    AccessibilityNodeInfo.ACTION_PASTE -> {
                        contentTextWatcher.onCommandPerformed()
                    }
                }
                return super.performAccessibilityAction(host, action, args)
            }
        }

        // Runs on every layout of the scroll view. A pending cursor scroll wins over a pending
        // search-match scroll, and either flag is cleared once it is served.
        scrollView.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ ->
            if (needsScrollToCursor) {
                needsScrollToCursor = false
                // post to wait for other listeners (such as EditText#autoScrollToCaret)
                handler.removeCallbacks(checkEditTextScrollRunnable)
                handler.post(checkEditTextScrollRunnable)
            } else if (needsScrollToSearchMatch) {
                needsScrollToSearchMatch = false
                scrollToClosestMatch(editText, viewModel.searchMatches.value)
            }
        }
        // Off so that scrollTo in checkEditTextScroll jumps at once.
        scrollView.isSmoothScrollingEnabled = false
        // Replaces any filters set on the editor. Every edit passes through the watcher's filter,
        // whose return value follows InputFilter: null keeps the typed text, anything else
        // replaces it.
        editText.filters = arrayOf(InputFilter { source, start, end, dest, dstart, dend ->
            contentTextWatcher.filter(source, start, end, dest, dstart, dend)
        })

        // The first content is set before the watcher is attached, so loading the page is not
        // reported as an edit.
        viewLifecycleOwner.lifecycleScope.launch {
            val content = viewModel.content.filterNotNull().first()
            editText.setText(content.text)
            initCursorPosition(editText, content, contentTextWatcher)
            // From now on the watcher reports the edits to the view model.
            editText.addTextChangedListener(contentTextWatcher)
            // setText builds a new Editable, so the watcher span is attached to it here.
            // INCLUSIVE_INCLUSIVE makes the span grow with text inserted at either end.
            editText.text!!.setSpan(contentTextWatcher, 0, editText.text!!.length, Spanned.SPAN_INCLUSIVE_INCLUSIVE)
            // Only now are the bars shown, and waiters on awaitContentLoaded resume once the flag
            // is true.
            progressBar.visibility = View.GONE
            toolbarContainer.visibility = View.VISIBLE
            bottomToolbar.visibility = View.VISIBLE
            isContentLoaded.value = true
            // Suspends across frames while the menu and bottom bar are inflated.
            startViewsStaggered()
            checkShowSoftInput()
            // Content from elsewhere (undo and redo, an appended note, a reload) replaces the
            // editor's text; the editor's own changes come back with its tag and are skipped.
            viewModel.content.filterNotNull().collect { newContent ->
                if (newContent.sourceTag === contentSourceTag || newContent.text == editText.text.toString()) {
                    return@collect
                }
                val length = newContent.text.length
                editText.setText(newContent.text)
                // The new Editable from setText needs the watcher span again over its full length.
                editText.text!!.setSpan(contentTextWatcher, 0, length, Spanned.SPAN_INCLUSIVE_INCLUSIVE)
                // Positions outside the text are clamped. For a 10-character text, selectionStart
                // -1 becomes 10, and selectionEnd 12 then falls back to that start, giving a
                // cursor at 10.
                val start = newContent.selectionStart.takeIf { it in 0..length } ?: length
                val end = newContent.selectionEnd.takeIf { it in 0..length } ?: start
                editText.setSelection(start, end)
                // Tells the watcher the text, selection and change id it now holds, so its
                // snapshot matches the editor.
                contentTextWatcher.notifyContentReplaced(newContent.text, start, end, newContent.changeId)
                needsScrollToCursor = true
            }
        }

        // the matches of the page's own search are highlighted while it is on
        viewLifecycleOwner.lifecycleScope.launch {
            // One highlighter per view. It receives an empty list while search mode is off and the
            // match list while it is on.
            val highlighter = SpanCycler()
            combine(viewModel.searchMatches, viewModel.isSearchMode) { matches, searchMode ->
                if (searchMode) matches else emptyList()
            }.collect { highlighter.highlight(editText, it) }
        }

        // The title is formatted again only when the ISO date setting changes.
        viewLifecycleOwner.lifecycleScope.launch {
            viewModel.preferencesRepository.preferencesFlow
                .map { it.isIsoDateFormatEnabled }
                .distinctUntilChanged()
                .collect { toolbarTitle.text = currentDate.toPageTitle(requireContext(), it) }
        }

        // the editor's font size follows the settings, in sp
        viewLifecycleOwner.lifecycleScope.launch {
            viewModel.preferencesRepository.preferencesFlow
                .map { it.editorFontSize }
                .distinctUntilChanged()
                .collect { editText.textSize = it.toFloat() }
        }

        viewLifecycleOwner.lifecycleScope.launch {
            // A hint's text is only overwritten when a new one exists, so a hint that is
            // disappearing keeps its old text during its exit animation.
            fileHintsViewModel.hints.collect { hints ->
                hints.prev?.let { prevHintsText.text = it }
                setHintVisibility(prevHintsText, hints.prev != null, true)
                hints.next?.let { nextHintsText.text = it }
                setHintVisibility(nextHintsText, hints.next != null, false)
            }
        }
    }

    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        super.onViewStateRestored(savedInstanceState)
        searchInputHelper?.onViewStateRestored()
    }

    /**
     * Waits for the first non-null value of comparedToday. The soft keyboard is wanted only when
     * auto-show is on and that value is zero or more.
     */
    private suspend fun checkShowSoftInput() {
        val shouldFocus = viewModel.preferencesRepository.preferencesFlow.first().isAutoShowKeyboard &&
            viewModel.comparedToday.first { it != null }!! >= 0
        editText?.setWantsSoftInput(shouldFocus)
    }

    /**
     * Links from the intent are inserted first, and insertLinks waits for the content itself. The
     * intent's own action runs once the text is loaded and only if the view still exists.
     */
    override fun onPageIntent(intent: Intent) {
        if (intent.action == "de.zalrevan.pto.ACTION_SHOW_PAGE") {
            lifecycleScope.launch {
                val links = intent.getStringArrayListExtra(MainActivity.EXTRA_INSERT_LINKS)
                if (!links.isNullOrEmpty()) {
                    insertLinks(links.map { MarkdownMediaIntentHandler.Link(null, null, it) })
                }
                // The search input, and the selection of a search result or a reminder, once the
                // text is there.
                awaitContentLoaded()
                if (editText == null) return@launch
                HandleIntentAction(this@EditPageFragment, intent)()
                needsScrollToCursor = true
            }
        }
    }

    /**
     * A start after a failed load tries the load again.
     */
    override fun onStart() {
        super.onStart()
        val fileContentService = viewModel.fileContentService
        if (fileContentService.loadingError.value != null) {
            viewModel.reloadContent()
        }
    }

    override fun onStop() {
        // The page is deactivated at stop only when it cannot be seen: not added, hidden, detached
        // from a window, or not visible. A visible page keeps its active state.
        if (!isAdded || isHidden || view?.windowToken == null || view?.visibility != View.VISIBLE) {
            stopActiveLifecycle()
        }
        super.onStop()
    }

    override fun onResume() {
        super.onResume()
        // Cancels the deactivation that onPause scheduled, then makes sure both bars exist before
        // the page becomes RESUMED.
        deferredActivationJob?.cancel()
        ensureMenuCreated()
        ensureBottomBarCreated()
        activeLifecycle.currentState = Lifecycle.State.RESUMED
        val fileContentService = viewModel.fileContentService
        if (fileContentService.loadingError.value != null) {
            viewModel.reloadContent()
        }

        // Resets the hints' hide time and emits false to showWithDelay.
        fileHintsViewModel.lastHide = -1L
        fileHintsViewModel.showWithDelay.tryEmit(false)
        // Search mode is left on resume when the shared search input is empty.
        if (viewModel.searchViewModel.searchInput.value.isEmpty()) viewModel.setSearchMode(false)

        editText?.requestFocus()
        // whenResumed runs the check only while the fragment is resumed, so it waits if the
        // fragment is paused again before it runs.
        lifecycle.coroutineScope.launch {
            lifecycle.whenResumed {
                checkShowSoftInput()
            }
        }
    }

    override fun onPause() {
        // Leaving the page saves first. Deactivation is put off by one frame so an immediate
        // resume can cancel it, and the search text is kept in the shared view model.
        viewModel.triggerSave()
        deferredActivationJob?.cancel()
        deferredActivationJob = lifecycleScope.launch {
            awaitPostFrame()
            activeLifecycle.currentState = Lifecycle.State.CREATED
        }
        editText?.setWantsSoftInput(false)
        searchInputHelper?.let {
            editorSearchViewModel.searchInput.value = it.sanitizedSearchInputText
        }
        super.onPause()
    }

    /**
     * Drops to CREATED at once and cancels a pending deferred drop, so the deferred job cannot
     * change the state later.
     */
    private fun stopActiveLifecycle() {
        deferredActivationJob?.cancel()
        activeLifecycle.currentState = Lifecycle.State.CREATED
    }

    override fun onDestroy() {
        stopActiveLifecycle()
        activeLifecycle.currentState = Lifecycle.State.DESTROYED
        super.onDestroy()
    }

    /**
     * Each inflation gets its own frame: a page that is not yet RESUMED waits a frame first, and
     * each bar that actually had to be created is followed by another wait. Only then is
     * activeLifecycle set to RESUMED.
     */
    internal suspend fun startViewsStaggered() {
        if (activeLifecycle.currentState != Lifecycle.State.RESUMED) awaitPostFrame()
        if (ensureMenuCreated()) awaitPostFrame()
        if (ensureBottomBarCreated()) awaitPostFrame()
        activeLifecycle.currentState = Lifecycle.State.RESUMED
    }

    /**
     * Returns without scrolling when either view is gone, for example after onDestroyView.
     */
    private fun checkEditTextScroll() {
        val editText = editText
            ?: return
        val scrollView = scrollView
            ?: return
        // Sets the flag again so the next layout change posts this check once more.
        if (editText.isLayoutRequested) {
            // Layout offsetForPosition will be invalid until EditText is laid out, schedule again.
            needsScrollToCursor = true
            return
        }
        // When the helper returns null the scroll position is left unchanged.
        val targetY = scrollView.getWantedSelectionScrollPosition(editText)
        if (targetY != null) scrollView.scrollTo(0, targetY.toInt())
    }

    /**
     * Kept as a field so that handler.removeCallbacks can remove this exact runnable before it is
     * posted again or when the user touches the screen.
     */
    @VisibleForTesting
    val checkEditTextScrollRunnable = Runnable {
        checkEditTextScroll()
    }

    /**
     * More than one child in the bottom bar means the bar was already inflated. The return value
     * is true only when it inflated now, so callers can wait a frame. It needs the view fields set
     * in onViewCreated.
     */
    internal fun ensureBottomBarCreated(): Boolean {
        val bottomToolbar = bottomToolbar!!
        if (bottomToolbar.childCount > 1) return false
        // Inflating with bottomToolbar as root attaches the layout to it and returns the root, so
        // the lookups below search the whole bar.
        val view = layoutInflater.inflate(R.layout.include_editor_bottom_bar, bottomToolbar)
        val undoButton: View = view.findViewById(R.id.undoButton)
        val redoButton: View = view.findViewById(R.id.redoButton)
        val addTimeButton: ImageButton = view.findViewById(R.id.addTimeButton)
        val addEventButton: ImageButton = view.findViewById(R.id.eventButton)
        val editLinkButton: View = view.findViewById(R.id.editLinkButton)
        val openLinkButton: View = view.findViewById(R.id.openLinkButton)
        val addElementMenuButton: View = view.findViewById(R.id.addElementMenuButton)
        val pasteButton: ImageButton = view.findViewById(R.id.pasteButton)
        val saveStatusImage: ImageView = view.findViewById(R.id.saveStatusImage)

        val searchInput: EditText = view.findViewById(R.id.searchInput)
        val clearSearchButton: View = view.findViewById(R.id.searchInputClearButton)
        val prevMatchButton: View = view.findViewById(R.id.searchPrevButton)
        val nextMatchButton: View = view.findViewById(R.id.searchNextButton)
        val searchInputToEverywhere: View = view.findViewById(R.id.searchInputToEverywhereButton)
        val searchCloseButton: View = view.findViewById(R.id.searchCloseButton)
        val normalToolbarGroup: Group = view.findViewById(R.id.normalToolbarGroup)
        val searchToolbarGroup: Group = view.findViewById(R.id.searchToolbarGroup)

        val editText = editText!!
        val contentTextWatcher = contentTextWatcher!!

        // Every replacement from a drag step starts a new command in the watcher before the text
        // changes.
        val replaceText = { target: EditText, type: TextType?, text: String ->
            contentTextWatcher.onCommandPerformed()
            replaceOrInsertText(target, type, text)
        }
        // A drag is one transaction: its steps carry one tag from the content service, and -1
        // after it.
        val onDragTransaction = { active: Boolean ->
            contentTextWatcher.transactionTag = if (active) {
                val fileContentService = viewModel.fileContentService
                (fileContentService.lastTransactionTag + 1).also { fileContentService.lastTransactionTag = it }
            } else {
                -1
            }
        }

        pasteButton.setOnClickListener {
            pasteViewModel.requestPaste()
        }
        // Kept in a field because onTimePicked reuses it to build the text for a picked time.
        timeTextGenerator = TimeTextGenerator(requireContext(), currentDate)
        // The touch listener turns drags on the button into adjustment steps of the text; plain
        // clicks are handled by the click listener.
        addTimeButton.setOnTouchListener(
            ButtonDragAdjustDetector(requireContext(),
                SingleTextAdjustHandler(editText, TextGeneratorStepper(timeTextGenerator!!), replaceText, onDragTransaction)))
        // A click edits the time under the cursor, or inserts the time now.
        addTimeButton.setOnClickListener {
            viewModel.textTypePresenter.onTimeClick()
        }
        val eventReminderGenerator = EventReminderGenerator(requireContext())
        addEventButton.setOnTouchListener(
            ButtonDragAdjustDetector(requireContext(),
                SingleTextAdjustHandler(editText, TextGeneratorStepper(eventReminderGenerator), replaceText, onDragTransaction)))
        // A click edits the event under the cursor, or inserts a new one.
        addEventButton.setOnClickListener {
            // If any text type at the cursor is an event, that event is edited; otherwise the
            // generator's text for step 0 is inserted at the cursor.
            if (viewModel.textTypePresenter.textTypes.value.any { it is TextType.Event }) {
                viewModel.textTypePresenter.editEvent()
            } else {
                this.editText?.let {
                    replaceOrInsertText(it, null, EventReminderGenerator(requireContext()).generateText(0))
                }
            }
        }
        // One stepper serves both buttons: redo drags step through undoVersion directly, and undo
        // drags use it inverted. Each step schedules a cursor scroll.
        val undoStepper = UndoStepper(viewModel::undoVersion) {
            needsScrollToCursor = true
        }
        undoButton.setOnTouchListener(
            ButtonDragAdjustDetector(requireContext(),
                LinearDragStepAdjustHandler(requireContext(), editText, InvertedStepper(undoStepper))))
        redoButton.setOnTouchListener(
            ButtonDragAdjustDetector(requireContext(),
                LinearDragStepAdjustHandler(requireContext(), editText, undoStepper)))
        undoButton.setOnClickListener { viewModel.undo() }
        redoButton.setOnClickListener { viewModel.redo() }
        // The link actions act on the link at the start of the selection.
        editLinkButton.setOnClickListener { viewModel.editLinkAt(editText.selectionStart) }
        openLinkButton.setOnClickListener { viewModel.openLinkAt(editText.selectionStart) }
        openLinkButton.setOnLongClickListener {
            viewModel.copyLinkAt(editText.selectionStart)
            true
        }
        // A click opens the context menu, whose items are inflated anew by the listener below each
        // time it opens.
        addElementMenuButton.setOnClickListener { it.showContextMenu() }
        addElementMenuButton.setOnCreateContextMenuListener { menu, _, _ ->
            requireActivity().menuInflater.inflate(R.menu.fragment_edit_context, menu)
            menu.findItem(R.id.addEvents).setOnMenuItemClickListener {
                // The date is stored before the permission request, so the result handler queries
                // events for this page.
                calendarQueryViewModel.requestedDate = currentDate
                calendarPermissionRequest.launch(Manifest.permission.READ_CALENDAR)
                true
            }
            menu.findItem(R.id.addLink).setOnMenuItemClickListener {
                viewModel.textTypePresenter.editSelectedLink()
                true
            }
        }
        // Replaced by observeSaveStatus on each status emission.
        saveStatusImage.setOnClickListener { viewModel.triggerSave() }

        // When the helper asks for a scroll to a search match, the next layout change performs it.
        val searchInputHelper = SearchInputHelper(viewLifecycleOwner, searchInput, viewModel) {
            needsScrollToSearchMatch = true
        }
        this.searchInputHelper = searchInputHelper
        searchInputHelper.start()
        searchInputHelper.onViewStateRestored()

        searchCloseButton.setOnClickListener {
            editorSearchViewModel.searchInput.value = searchInputHelper.sanitizedSearchInputText
            viewModel.setSearchMode(false)
            editText.requestFocus()
        }
        // Captured by the text listener and updated by the search mode collector below, so typing
        // uses the current mode.
        var isSearchMode = false
        searchInput.doAfterTextChanged { input ->
            updateSearchMode(clearSearchButton, prevMatchButton, nextMatchButton, input, isSearchMode)
        }
        // Losing focus publishes the cleaned-up search text to the shared search view model.
        searchInput.setOnFocusChangeListener { _: View?, hasFocus: Boolean ->
            if (!hasFocus) {
                editorSearchViewModel.searchInput.value = searchInputHelper.sanitizedSearchInputText
            }
        }

        clearSearchButton.setOnClickListener {
            searchInput.text.clear()
        }
        prevMatchButton.setOnClickListener {
            // Previous jumps to the last match before the cursor and next to the first match after
            // it; both wrap around.
            scrollToClosestMatch(editText, viewModel.searchMatches.value, fromEnd = true)
        }
        nextMatchButton.setOnClickListener {
            scrollToClosestMatch(editText, viewModel.searchMatches.value, forward = true)
        }
        searchInputToEverywhere.setOnClickListener {
            (requireActivity() as MainPtoNavigation).openSearch(searchInputHelper.sanitizedSearchInputText)
        }
        viewLifecycleOwner.lifecycleScope.launch {
            viewModel.isSearchMode.collect { searchMode ->
                isSearchMode = searchMode
                normalToolbarGroup.isVisible = !searchMode
                searchToolbarGroup.isVisible = searchMode
                updateSearchMode(clearSearchButton, prevMatchButton, nextMatchButton, searchInput.text, searchMode)
                if (searchMode) searchInput.requestFocus() else editText.requestFocus()
            }
        }
        // Waits for layout so the bar's children are in place and its layout direction has been
        // resolved before the focus order is wired.
        bottomToolbar.doOnLayout {
            setupBottomToolbarFocus(bottomToolbar)
        }
        viewLifecycleOwner.lifecycleScope.launch {
            // Handed a fresh flag for setting the search input and a fresh event icon state for
            // this bar.
            BottomToolbarLifecycle(
                this@EditPageFragment, MutableStateFlow(false), searchInputHelper,
                undoButton, redoButton, addTimeButton, addEventButton, editLinkButton, openLinkButton,
                addElementMenuButton, pasteButton, saveStatusImage, normalToolbarGroup, searchToolbarGroup,
                clearSearchButton, prevMatchButton, nextMatchButton, searchInput, MutableStateFlow(null),
            ).run()
        }
        // A paste asked for on the active page inserts what was shared with the app.
        viewLifecycleOwner.lifecycleScope.launch {
            // Paste requests are collected only while this page's activeLifecycle is RESUMED, so
            // only the current page inserts the shared content.
            activeLifecycleOwner.repeatOnLifecycle(Lifecycle.State.RESUMED) {
                pasteViewModel.pasteRequests.collect { intent ->
                    insertLinks(MarkdownMediaIntentHandler.linksOf(intent))
                }
            }
        }
        // True because the bar was inflated in this call.
        return true
    }

    internal suspend fun observeSearchInput(isSettingSearchInput: MutableStateFlow<Boolean>, searchInputHelper: SearchInputHelper) {
        // The search input shared by the pages comes into this page's input when it changed
        // elsewhere.
        editorSearchViewModel.searchInput.collect { input ->
            if (input.toString() == searchInputHelper.sanitizedSearchInputText.toString()) return@collect
            // The flag is raised only around setSearchInput, so observers can tell this change
            // apart from typing.
            isSettingSearchInput.value = true
            searchInputHelper.setSearchInput(input)
            isSettingSearchInput.value = false
        }
    }

    internal suspend fun observeToolbarButtons(
        undoButton: View, redoButton: View, timeButton: ImageButton, eventButton: ImageButton,
        editLinkButton: View, openLinkButton: View, addElementButton: View, pasteButton: ImageButton,
    ) = observeEditingAllowed(this, undoButton, redoButton, timeButton, eventButton,
        editLinkButton, openLinkButton, addElementButton, pasteButton)

    internal suspend fun observeUndoRedo(undoButton: View, redoButton: View) {
        // Undo history counters drive the enabled state of the undo and redo buttons.
        viewModel.fileContentService.undoHistory.counters.collect(ToolbarButtonsCollector(undoButton, redoButton, 0))
    }

    /**
     * Each status sets the icon and replaces the click listener. An error opens a dialog titled
     * for loading or saving, and any other status triggers a save.
     */
    internal suspend fun observeSaveStatus(saveStatusImage: ImageView) {
        viewModel.fileContentService.fileStatus.collect { status ->
            saveStatusImage.setImageResource(when (status) {
                PageContentService.FileStatus.Loading, PageContentService.FileStatus.Saving -> R.drawable.ic_filestatus_busy
                PageContentService.FileStatus.Modified -> R.drawable.ic_filestatus_modified
                PageContentService.FileStatus.Saved -> R.drawable.ic_filestatus_saved
                is PageContentService.FileStatus.Error -> R.drawable.ic_filestatus_error
            })
            // an error shows its dialog when the status icon is tapped
            saveStatusImage.setOnClickListener {
                if (status is PageContentService.FileStatus.Error) {
                    buildErrorDialog(if (status.source == PageContentService.ErrorSource.LOADING) {
                        R.string.filestatus_error_title_loading
                    } else {
                        R.string.filestatus_error_title_saving
                    }, status.throwable).show()
                } else {
                    viewModel.triggerSave()
                }
            }
        }
    }

    internal suspend fun observeSearchToolbar(
        normalToolbarGroup: Group, searchToolbarGroup: Group, searchInputClearButton: View,
        searchPrevButton: View, searchNextButton: View, searchInput: EditText,
    ) {
        // Every search mode change is applied through the transform with false as its second
        // argument.
        val transform = SearchToolbarTransform(this, normalToolbarGroup, searchToolbarGroup,
            searchInputClearButton, searchPrevButton, searchNextButton, searchInput)
        viewModel.isSearchMode.collect { transform.transform(it, false) }
    }

    /** While reminders are off, the event button warns that events won't remind. */
    internal suspend fun observeEventIcon(eventIconIsWarning: MutableStateFlow<Boolean?>, eventButton: ImageButton) {
        viewModel.preferencesRepository.remindersEnabled.collect { enabled ->
            eventIconIsWarning.value = !enabled
            eventButton.setImageResource(if (enabled) R.drawable.ic_add_event else R.drawable.ic_add_event_warning)
        }
    }

    /**
     * Deactivates one frame later, like the job launched in onPause.
     */
    internal suspend fun deferredPauseHasNoFocus() {
        awaitPostFrame()
        activeLifecycle.currentState = Lifecycle.State.CREATED
    }

    /** A page partly dragged into view gets its bars ready, still inactive. */
    internal suspend fun deferredPauseHasPeekFocus() {
        if (ensureMenuCreated()) awaitPostFrame()
        if (ensureBottomBarCreated()) awaitPostFrame()
        activeLifecycle.currentState = Lifecycle.State.STARTED
    }

    /**
     * Used when the page takes focus: inflates the bars as needed and ends at RESUMED.
     */
    internal suspend fun deferredPauseHasFocus() {
        startViewsStaggered()
    }

    /**
     * Wires keyboard focus across the bar's children that have a non-zero id, in visual order,
     * reversed for right-to-left layouts. For children A, B and C in left-to-right order this
     * gives A's left to the editor, A's right to B, B's right to C and C's right to the editor.
     */
    private fun setupBottomToolbarFocus(bottomToolbar: ViewGroup) {
        var prevFocus: View? = null
        val toolbarIt = if (bottomToolbar.layoutDirection == View.LAYOUT_DIRECTION_RTL) {
            bottomToolbar.childCount - 1 downTo 0
        } else {
            0 until bottomToolbar.childCount
        }
        for (it in toolbarIt) {
            val view = bottomToolbar.getChildAt(it)
            if (view.id == 0) continue
            view.nextFocusLeftId = prevFocus?.id ?: R.id.editText
            prevFocus?.nextFocusRightId = view.id
            prevFocus = view
        }
        prevFocus?.nextFocusRightId = R.id.editText
        // Forward focus follows child order and ends at the editor. Up leads to the editor, and
        // down points to the view itself so focus does not leave the bar downward.
        for (it in 0 until bottomToolbar.childCount) {
            val view = bottomToolbar.getChildAt(it)
            if (view.id == 0) continue
            prevFocus?.nextFocusForwardId = view.id
            view.nextFocusUpId = R.id.editText
            view.nextFocusDownId = view.id
            prevFocus = view
        }
        prevFocus?.nextFocusForwardId = R.id.editText
    }

    /**
     * A non-empty menu means it was already inflated and this returns false. Its collectors run in
     * the view's lifecycle scope, so they end with the view.
     */
    private fun ensureMenuCreated(): Boolean {
        val toolbar = toolbar!!
        if (toolbar.menu.size() != 0) return false

        toolbar.inflateMenu(R.menu.fragment_edit)
        val menu = toolbar.menu
        val todayButton: MenuItem = menu.findItem(R.id.today)
        val indexButton: MenuItem = menu.findItem(R.id.index)
        val showNotification: MenuItem = menu.findItem(R.id.showNotification)
        val searchButton: MenuItem = menu.findItem(R.id.search)
        val bellIcon: MenuItem = menu.findItem(R.id.reminderState)

        val scope = viewLifecycleOwner.lifecycleScope
        // The bell's action view shows the alarm time of the reminder that the presenter reports.
        val reminderStatusPresenter = requireContext().ptoApplication.reminderStatusPresenter
        // The bell item's action view holds both the icon and the alarm time text.
        val reminderView = bellIcon.actionView!!
        val alarmTime = reminderView.findViewById<TextView>(R.id.alarmTime)
        scope.launch {
            launchReminderStateMenu(reminderView.findViewById(R.id.icon), MutableStateFlow(null), reminderStatusPresenter)
        }
        scope.launch {
            combine(viewModel.comparedToday, reminderStatusPresenter.reminderStatus) { compared, status ->
                compared to status
            }.collect { (compared, status) ->
                todayButton.isVisible = compared != null && compared != 0
                bellIcon.isVisible = status !is ReminderStatus.None
                // The listeners are set again on every emission so they use the latest reminder.
                val reminder = when (status) {
                    is ReminderStatus.Upcoming -> status.reminder
                    is ReminderStatus.Ringing -> status.reminder
                    ReminderStatus.None -> null
                }
                // The alarm time is shown in the device's time zone, and is null when there is no
                // reminder.
                alarmTime.text = reminder?.reminderInstant?.atZone(ZoneId.systemDefault())?.format(ReminderParser.TIME_FORMAT)
                when (status) {
                    is ReminderStatus.Upcoming -> {
                        // An upcoming reminder's bell opens its page at its time on click, and
                        // shows a snackbar on long click.
                        reminderView.setOnClickListener { navigateToReminder(status.reminder) }
                        reminderView.setOnLongClickListener(ReminderSnackbarLongClickListener(this@EditPageFragment, status))
                    }
                    is ReminderStatus.Ringing -> {
                        // A ringing reminder's bell opens the alarm screen.
                        reminderView.setOnClickListener { startActivity(Intent(requireContext(), AlarmActivity::class.java)) }
                        reminderView.setOnLongClickListener {
                            snackBar?.showText(getString(R.string.reminder_status_foreground), 3.seconds)
                            true
                        }
                    }
                    ReminderStatus.None -> Unit
                }
            }
        }

        scope.launch {
            viewModel.isSearchMode.collect { searchMode ->
                searchButton.isVisible = !searchMode
                indexButton.isVisible = !searchMode
                showNotification.isVisible = !searchMode
            }
        }
        return true
    }

    /**
     * Returns when no animation is running and the view already shows the wanted state. The start
     * hint uses the left animations in left-to-right layouts and the right ones in right-to-left
     * layouts; the end hint does the opposite.
     */
    internal fun setHintVisibility(view: TextView, visible: Boolean, isStart: Boolean) {
        if (view.animation == null && visible == (view.visibility == View.VISIBLE)) return
        val isRtl = view.layoutDirection == View.LAYOUT_DIRECTION_RTL
        val animRes = if (visible) {
            if (isStart != isRtl) R.anim.hints_appear_left else R.anim.hints_appear_right
        } else {
            if (isStart != isRtl) R.anim.hints_disappear_left else R.anim.hints_disappear_right
        }
        val anim = AnimationUtils.loadAnimation(view.context, animRes)
        anim.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation) {
                // An appearing hint becomes visible when its animation starts; a disappearing one
                // is hidden only when its animation ends.
                if (visible) view.visibility = View.VISIBLE
            }

            override fun onAnimationEnd(animation: Animation) {
                if (!visible) view.visibility = View.GONE
            }

            override fun onAnimationRepeat(animation: Animation) {}
        })
        // A running animation is cancelled before the new one starts.
        view.animation?.cancel()
        view.startAnimation(anim)
    }

    /**
     * In search mode the clear button is shown only when the search text is non-empty. Previous
     * and next are shown in search mode and enabled only when there is search text.
     */
    internal fun updateSearchMode(clearSearchButton: View, prevMatchButton: View, nextMatchButton: View,
                                 editableText: Editable?, visible: Boolean) {
        clearSearchButton.visibility = when {
            visible && editableText != null && editableText.isNotEmpty() -> View.VISIBLE
            else -> View.GONE
        }
        nextMatchButton.visibility = when {
            visible -> View.VISIBLE
            else -> View.GONE
        }
        prevMatchButton.visibility = when {
            visible -> View.VISIBLE
            else -> View.GONE
        }
        nextMatchButton.isEnabled = !editableText.isNullOrEmpty()
        prevMatchButton.isEnabled = !editableText.isNullOrEmpty()
    }

    /** Puts the link with [text] and [target] in place of [textType], or at the cursor. */
    suspend fun replaceLink(textType: TextType?, text: String, target: String) {
        // Waits until the content is loaded, and the link goes into the undo history as one
        // command.
        modifyPageText { replaceOrInsertText(editText!!, textType, MarkdownMediaIntentHandler.formatLink(text, target)) }
    }

    /** Puts [time] in place of the time in [textType], keeping its "@", or inserts it at the cursor. */
    fun onTimePicked(textType: TextType?, time: LocalTime) = lifecycleScope.launch {
        modifyPageText { pageText ->
            val editText = editText!!
            // For a time text type whose source starts with "@", the result is "@" followed by the
            // formatted time. Otherwise the generator builds the text from the page text and
            // cursor position.
            val timeText = if (textType is TextType.Time) {
                (if (textType.source.startsWith("@")) "@" else "") + time.format(ReminderParser.TIME_FORMAT)
            } else {
                timeTextGenerator!!.getTimeText(time, pageText, editText.selectionStart)
            }
            replaceOrInsertText(editText, textType, timeText)
        }
    }

    /** Changes the page's text once it is loaded, as one command of the undo history. */
    suspend fun modifyPageText(block: EditPageFragment.(Editable) -> Unit) {
        awaitContentLoaded()
        withContext(Dispatchers.Main.immediate) {
            val editText = editText ?: return@withContext
            contentTextWatcher?.onCommandPerformed()
            block(editText.text!!)
        }
    }

    /** Writes [content] as the event line in place of [textType], or as a new line at the cursor. */
    fun Editable.putEventContent(content: EventContent, textType: TextType?) {
        // Only the text from formatReminder is used; the second component is ignored.
        val (eventText, _) = ReminderParser.formatReminder(content, -1)
        val editText = editText ?: return
        if (tryReplaceText(editText, textType, eventText)) return
        // The cursor is clamped into the text. For "ab\ncd" with the cursor at 3, lastIndexOf
        // gives 2 and lineStart 3 equals the cursor, so the event and a newline are inserted. With
        // the cursor at 5, lineStart is 3, so a newline and the event are inserted. At 0,
        // lastIndexOf gives -1, so lineStart is 0.
        val cursor = editText.selectionStart.coerceIn(0, length)
        val lineStart = lastIndexOf('\n', cursor - 1) + 1
        // a new event goes on its own line
        insert(cursor, if (cursor == lineStart) eventText + "\n" else "\n" + eventText)
    }

    /**
     * Falls back to inserting at the selection start when there is no type or its source no longer
     * matches the text.
     */
    private fun replaceOrInsertText(editText: EditText, type: TextType?, text: String) {
        val editable = editText.editableText
        if (type != null && tryReplaceText(editText, type, text)) return
        editable.insert(editText.selectionStart, text)
    }

    /**
     * Replaces only when the editor still holds the type's source text at sourceStart. This keeps
     * an outdated text type from overwriting other text; out-of-range positions fail the match.
     */
    private fun tryReplaceText(editText: EditText, type: TextType?, text: String): Boolean {
        if (type != null &&
            type.source.regionMatches(0, editText.text, type.sourceStart, type.source.length)) {
            editText.text.replace(type.sourceStart, type.sourceEnd, text)
            return true
        }
        return false
    }

    /**
     * Waits for the content and runs on the main thread; it does nothing if the view is gone by
     * then.
     */
    private suspend fun insertLinks(links: List<MarkdownMediaIntentHandler.Link>) {
        awaitContentLoaded()
        withContext(Dispatchers.Main.immediate) {
            if (editText == null) return@withContext
            InsertLinksAction(this@EditPageFragment, links)()
        }
    }

    /**
     * Matches at 5, 20 and 40 with the cursor at 20 give 5 for fromEnd, 40 for forward, and 20 for
     * the nearest match. When nothing lies before or after the cursor, the search wraps to the
     * last or first match. The start is clamped to the text length before the selection is set.
     */
    internal fun scrollToClosestMatch(editText: PtoPageEditText, searchMatches: List<MatchRange>,
                                     fromEnd: Boolean = false, forward: Boolean = false) {
        val curSel = editText.selectionStart
        val match = if (fromEnd) {
            searchMatches.findLast { it.start < curSel }
                ?: searchMatches.lastOrNull()
        } else if (forward) {
            searchMatches.find { it.start > curSel }
                ?: searchMatches.firstOrNull()
        } else {
            searchMatches.minByOrNull { abs(it.start - curSel) }
        }
        if (match != null) {
            val selection = match.start.coerceAtMost(editText.text!!.length)
            editText.setSelection(selection)
            // Scrolls at once instead of waiting for a layout change.
            checkEditTextScroll()
        }
    }

    /**
     * Ignored unless the fragment is at least STARTED. The new job is launched before the previous
     * one is cancelled, and then replaces it in navigationJob.
     */
    fun launchNavigationJob(block: suspend CoroutineScope.() -> Unit) {
        if (lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
            val job = lifecycleScope.launch(block = block)
            navigationJob?.cancel()
            navigationJob = job
        }
    }

    /**
     * The cast assumes the fragment is hosted inside a PtoPagerContainer.
     */
    fun showDatePagePicker(date: LocalDate) {
        (parentFragment as PtoPagerContainer).showDatePagePicker(date)
    }

    /**
     * Returns at once when the content is already loaded.
     */
    suspend fun awaitContentLoaded() {
        isContentLoaded.first { it }
    }

    private fun navigateToReminder(reminder: Reminder) {
        // A reminder on this same page gets a short snackbar with the time left; the pager then
        // moves to the reminder's page and time.
        if (reminder.pageDate == currentDate) {
            snackBar?.showText(
                text = formatReminderSnackbarText(reminder),
                duration = 1.seconds,
            )
        }
        val intent = MainActivity.createPageIntent(requireContext(), reminder.pageDate,
            targetTime = reminder.targetTime.toLocalTime())
        (requireActivity() as MainPtoNavigation).checkPagerIntent(intent)
    }

    internal fun formatReminderSnackbarText(reminder: Reminder): String {
        // For example, 3725 seconds gives 1 h, 2 min and 5 s, so the hours-and-minutes text is
        // used; 125 seconds gives the minutes text. A reminder already past gives a negative
        // difference and falls to the seconds text.
        val diff = Instant.now().until(reminder.reminderInstant, ChronoUnit.SECONDS)

        val hours = diff / 3600
        val minutes = diff % 3600 / 60
        val seconds = diff % 60

        return when {
            hours > 0 -> getString(R.string.reminder_status_next_in_hm, hours, minutes)
            minutes > 0 -> getString(R.string.reminder_status_next_in_m, minutes)
            else -> getString(R.string.reminder_status_next_in_s, seconds)
        }
    }

    /**
     * The message is the full stack trace. The neutral button opens the settings, and dismissal is
     * reported to the view model. The caller shows the returned builder.
     */
    fun buildErrorDialog(title: Int, e: Throwable): AlertDialog.Builder {
        val sw = StringWriter()
        e.printStackTrace(PrintWriter(sw))
        return AlertDialog.Builder(requireContext())
            .setTitle(title)
            .setMessage(sw.toString())
            .setNeutralButton(R.string.settings) { _, _ ->
                startActivity(Intent(requireContext(), PtoPreferencesActivity::class.java))
            }
            .setPositiveButton(android.R.string.ok, null)
            .setOnDismissListener { viewModel.onErrorDialogDismissed() }
    }

    private companion object {

        fun initCursorPosition(editText: EditText, content: EditorContent, watcher: TextSnapshotWatcher) {
            val selEnd: Int
            val selStart: Int
            // A saved selection is used only when both ends are zero or more.
            val hasSelection = content.selectionStart >= 0 && content.selectionEnd >= 0
            if (hasSelection) {
                selStart = content.selectionStart
                selEnd = content.selectionEnd
                editText.setSelection(selStart, selEnd)
            } else {
                val text = editText.text
                selEnd = text?.let {
                    // Otherwise the first position marker in the text decides the cursor: ">" puts
                    // it at the end, "<" at the start, and "#" at the number in group 2, clamped
                    // to the text. If there is no marker, or the number cannot be read, the cursor
                    // goes to the end of the content.
                    val matcher = POSN_PATTERN.matcher(it)
                    if (!matcher.find()) return@let null
                    when (matcher.group(1)!!) {
                        ">" -> text.length
                        "<" -> 0
                        "#" -> try {
                            matcher.group(2)?.toIntOrNull()?.coerceIn(0, text.length)
                        } catch (e: Exception) {
                            // ignore invalid position
                            null
                        }
                        else -> null
                    }
                } ?: content.text.length
                selStart = selEnd
                editText.setSelection(selEnd)
            }
            // The watcher's snapshot is given the same text, selection and change id the editor
            // now has.
            watcher.notifyContentReplaced(
                textString = content.text,
                selectionStart = selStart,
                selectionEnd = selEnd,
                changeId = content.changeId,
            )
        }
    }
}
