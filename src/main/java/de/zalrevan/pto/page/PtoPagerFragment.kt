/*
 * Shows one page per date in a ViewPager2 whose adapter converts dates to positions, and puts the
 * pager on today's page once, the first time the fragment reaches STARTED. A page intent is kept
 * in pageIntent until the page for its epoch day has resumed. It is handed over either right after
 * scrolling or from a child-fragment resume callback. A predictive back gesture is enabled only
 * while the pager is away from today: it scrubs a label-and-shade animation and then scrolls to
 * today. PreemptiveFocusNotifier follows drags and sends FOCUSED, PEEK or UNFOCUSED to the
 * EditPageFragment pages.
 */
package de.zalrevan.pto.page

import android.animation.AnimatorSet
import android.animation.Keyframe
import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.activity.BackEventCompat
import androidx.activity.OnBackPressedCallback
import androidx.annotation.VisibleForTesting
import androidx.core.os.BundleCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.lifecycle.withStarted
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import de.zalrevan.pto.Constants
import de.zalrevan.pto.R
import de.zalrevan.pto.TodayProvider
import de.zalrevan.pto.page.PreemptiveFocusHandler.Focus
import de.zalrevan.pto.preferences.PreferencesRepository
import de.zalrevan.pto.preferencesRepository
import de.zalrevan.pto.todayProvider
import de.zalrevan.pto.util.viewpager.ScrollToPositionFix
import de.zalrevan.pto.util.viewpager.currentItemFlow
import java.time.LocalDate
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import timber.log.Timber

/**
 * [Intent]s can be delivered to this fragment by [onPageIntent].
 *
 * The [Intent] action must be `de.zalrevan.pto.ACTION_SHOW_PAGE`, which must include
 * a `de.zalrevan.pto.EPOCH_DAY` extra.
 *
 * With this, the pager will be scrolled to match the epoch day.
 * Additionally, the [Intent] may contain `de.zalrevan.pto.ANIMATE_PAGE_CHANGE`.
 * If it is [true], animate scrolling to the page, like calling
 * [ViewPager2.setCurrentItem(Int, Boolean)][ViewPager2.setCurrentItem] with `smoothScroll == true`.
 *
 * Additionally, the page fragment at that position is notified of the [Intent] by
 * [PtoPageContract.PageIntentHandler.onPageIntent].
 */
class PtoPagerFragment : Fragment(R.layout.fragment_pager), PtoPageContract.PageIntentHandler, PtoPagerContainer {

    @set:VisibleForTesting
    lateinit var preferencesRepository: PreferencesRepository
    @set:VisibleForTesting
    lateinit var todayProvider: TodayProvider

    /**
     * Set in onViewCreated and cleared in onDestroyView, so they are null whenever there is no
     * view.
     */
    private var viewPager: ViewPager2? = null
    private var pageAdapter: PtoPageAdapter? = null
    /**
     * Pending page intent, saved across recreation until the matching page fragment has received
     * it or it is found invalid.
     */
    private var pageIntent: Intent? = null
    /** Registered with each view and unregistered when it is destroyed. */
    private var pageResumedCallbacks: FragmentManager.FragmentLifecycleCallbacks? = null

    /**
     * Becomes true once the pager has been moved to the startup date. Until then, requests to
     * change page are dropped or held back.
     */
    private var isPositionInitialized: Boolean = false

    /**
     * Only works once the start position is set and while a view exists. With a null viewPager the
     * safe call skips the whole call, including the dateToPosition argument. The one-argument
     * setCurrentItem scrolls smoothly.
     */
    fun goToPage(date: LocalDate) {
        if (isPositionInitialized) {
            viewPager?.setCurrentItem(pageAdapter!!.dateToPosition(date))
        }
    }

    /**
     * Both dependencies are assigned before onCreate runs, because onCreate reads todayProvider.
     */
    override fun onAttach(context: Context) {
        preferencesRepository = context.preferencesRepository
        todayProvider = context.todayProvider
        super.onAttach(context)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // After recreation the saved flag skips the startup jump, and onViewCreated enables the
        // adapter directly.
        isPositionInitialized = savedInstanceState?.getBoolean("isPositionInitialized") ?: false
        pageIntent = savedInstanceState?.let {
            BundleCompat.getParcelable(it, "pageIntent", Intent::class.java)
        }
        // Waits for the first "today" value, then waits for STARTED. By then onViewCreated has set
        // pageAdapter and viewPager, so the non-null assertions hold. The jump is not animated,
        // and a pending intent is handled only after the flag is set.
        if (!isPositionInitialized) {
            lifecycleScope.launch {
                val startupDate = todayProvider.flow.first()
                withStarted {
                    val pageAdapter = pageAdapter!!
                    pageAdapter.isEnabled = true
                    viewPager!!.setCurrentItem(pageAdapter.dateToPosition(startupDate), false)
                    isPositionInitialized = true
                    pageIntent?.let { tryHandlePageIntent(it) }
                }
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val viewPager: ViewPager2 = view.findViewById(R.id.viewPager)
        val backToTodayText = view.findViewById<TextView>(R.id.backToTodayText)
        val backToTodayShade = view.findViewById<View>(R.id.backToTodayShade)

        val pageAdapter = PtoPageAdapter(
            fragmentManager = childFragmentManager,
            lifecycle = viewLifecycleOwner.lifecycle,
        )
        this.viewPager = viewPager
        this.pageAdapter = pageAdapter
        // Stops RecyclerView from restoring pending state into this adapter; the position is set
        // explicitly instead.
        pageAdapter.stateRestorationPolicy = RecyclerView.Adapter.StateRestorationPolicy.PREVENT
        // Matches isPositionInitialized, so the adapter stays disabled until the startup jump
        // enables it.
        pageAdapter.isEnabled = isPositionInitialized
        viewPager.adapter = pageAdapter

        viewPager.registerOnPageChangeCallback(PreemptiveFocusNotifier(this, viewPager, viewLifecycleOwner))
        viewPager.registerOnPageChangeCallback(ScrollToPositionFix(viewPager, viewLifecycleOwner.lifecycleScope))

        // The callback is not recursive, so it fires only for direct children of
        // childFragmentManager. These are the pages and the date picker, and any of them resuming
        // is checked against the pending intent.
        childFragmentManager.registerFragmentLifecycleCallbacks(
            object : FragmentManager.FragmentLifecycleCallbacks() {
                override fun onFragmentResumed(fm: FragmentManager, f: Fragment) {
                    tryDeliverPageIntent(f)
                }
            }.also { pageResumedCallbacks = it },
            false,
        )

        // Alpha keyframes at fractions 0 and 0.1: both views fade in during the early part of the
        // gesture and stay opaque for the rest.
        val fadeHolder = PropertyValuesHolder.ofKeyframe(
            "alpha",
            Keyframe.ofFloat(0f, 0f),
            Keyframe.ofFloat(0.1f, 1f),
        )
        val textFadeAnim = ObjectAnimator.ofPropertyValuesHolder(backToTodayText, fadeHolder)
        val shadeFadeAnim = ObjectAnimator.ofPropertyValuesHolder(backToTodayShade, fadeHolder)
        val textAnim = ObjectAnimator()
        textAnim.target = backToTodayText
        val shadeAnim = ObjectAnimator()
        shadeAnim.target = backToTodayShade

        // A 10000 ms set is never started. The back gesture scrubs through it with
        // setCurrentPlayTime, so gesture progress 0.5 maps to play time 5000.
        val backAnimationSet = AnimatorSet().apply {
            play(textFadeAnim).with(textAnim).with(shadeFadeAnim).with(shadeAnim)
            duration = 10000
        }

        val todayBackPressedCallback = createBackToTodayCallback(
            textView = backToTodayText,
            shadeView = backToTodayShade,
            viewPager = viewPager,
            textXAnimator = textAnim,
            shadeXAnimator = shadeAnim,
            todayAnimator = backAnimationSet,
        )
        // Tied to the view lifecycle, so the callback is removed along with the view.
        requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner, todayBackPressedCallback)

        // Enables the back-to-today callback only while the current page is not today's.
        // collectLatest restarts the inner collection when the date changes, so the comparison
        // always uses the latest today position.
        viewLifecycleOwner.lifecycleScope.launch {
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                todayProvider.flow.collectLatest { today ->
                    val todayPosition = pageAdapter.dateToPosition(today)
                    viewPager.currentItemFlow().collect { position ->
                        todayBackPressedCallback.isEnabled = position != todayPosition
                    }
                }
            }
        }

        // Covers the restored case, where the onCreate coroutine was skipped. A pending intent
        // saved before recreation is handled again here.
        if (isPositionInitialized) {
            pageAdapter.isEnabled = true
            pageIntent?.let { tryHandlePageIntent(it) }
        }
    }

    /**
     * Back gesture that previews and then scrolls to today's page.
     */
    private fun createBackToTodayCallback(
        textView: TextView,
        shadeView: View,
        viewPager: ViewPager2,
        textXAnimator: ObjectAnimator,
        shadeXAnimator: ObjectAnimator,
        todayAnimator: AnimatorSet,
    ): OnBackPressedCallback = object : OnBackPressedCallback(false) {
        // Vertical anchor for the label, fixed when the gesture starts and used as the baseline
        // for later progress events.
        private var startY = 0f

        override fun handleOnBackStarted(backEvent: BackEventCompat) {
            textView.visibility = View.VISIBLE
            shadeView.visibility = View.VISIBLE
            // A swipe from the left edge gives direction -1, so both views slide in from the left
            // side; otherwise they come from the right.
            val direction = if (backEvent.swipeEdge == BackEventCompat.EDGE_LEFT) -1f else 1f
            val rootView = viewPager.rootView
            val width = rootView.width.toFloat()
            // Squeezes the touch point into the middle quarter of the height. With height 2000,
            // touchY 0 gives 750 and touchY 2000 gives 1250.
            startY = backEvent.touchY * 0.25f + rootView.height * 0.375f
            // Example with width 1000 and a right-edge swipe: the text moves from 350 to 270 by
            // fraction 0.02, then to 120 at the end. The shade goes 1150, 550, then 450, so it
            // trails and stays further out.
            textXAnimator.setValues(
                PropertyValuesHolder.ofKeyframe(
                    "translationX",
                    Keyframe.ofFloat(0f, 0.35f * width * direction),
                    Keyframe.ofFloat(0.02f, 0.27f * width * direction),
                    Keyframe.ofFloat(1f, 0.12f * width * direction),
                ),
            )
            shadeXAnimator.setValues(
                PropertyValuesHolder.ofKeyframe(
                    "translationX",
                    Keyframe.ofFloat(0f, 1.15f * width * direction),
                    Keyframe.ofFloat(0.02f, 0.55f * width * direction),
                    Keyframe.ofFloat(1f, width * 0.45f * direction),
                ),
            )
            // Places the views for the first event straight away, using the just-computed startY
            // and keyframes.
            handleOnBackProgressed(backEvent)
        }

        override fun handleOnBackProgressed(backEvent: BackEventCompat) {
            val height = viewPager.rootView.height
            val deltaY = backEvent.touchY - startY
            val halfHeight = height * 0.5f
            // The label follows finger movement at 20% and the shade at 10%. Subtracting half the
            // height centres them: touchY 1000 on a 2000 px root gives startY 1000 and
            // translationY 0.
            textView.translationY = 0.2f * deltaY + startY - halfHeight
            shadeView.translationY = deltaY * 0.1f + startY - halfHeight
            // Progress from 0 to 1 is scaled to the set's 10000 ms duration.
            todayAnimator.setCurrentPlayTime((backEvent.progress * 10000L).toLong())
        }

        override fun handleOnBackCancelled() {
            textView.visibility = View.GONE
            shadeView.visibility = View.GONE
            todayAnimator.cancel()
        }

        // Reads the current "today" again instead of using a cached position. goToPage then
        // scrolls smoothly, provided the start position has been set.
        override fun handleOnBackPressed() {
            textView.visibility = View.GONE
            shadeView.visibility = View.GONE
            todayAnimator.cancel()
            viewLifecycleOwner.lifecycleScope.launch {
                goToPage(todayProvider.flow.first())
            }
        }
    }

    override fun onPageIntent(intent: Intent) {
        tryHandlePageIntent(intent)
    }

    override fun showDatePagePicker(date: LocalDate) {
        // Any existing dialog under the same tag stops a second picker from being stacked.
        if (childFragmentManager.findFragmentByTag("datePicker") != null) return
        DatePickerDialogFragment().apply {
            arguments = Bundle().apply { putLong("epochDay", date.toEpochDay()) }
        }.show(childFragmentManager, "datePicker")
    }

    override fun onDestroyView() {
        // Unregistered here so a callback left over from an old view cannot touch a nulled
        // adapter.
        pageResumedCallbacks?.let { childFragmentManager.unregisterFragmentLifecycleCallbacks(it) }
        viewPager = null
        pageAdapter = null
        super.onDestroyView()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putBoolean("isPositionInitialized", isPositionInitialized)
        outState.putParcelable("pageIntent", pageIntent)
    }

    /**
     * Matches a resumed child by its tag. A match clears pageIntent even when that child does not
     * implement PageIntentHandler, so the intent is spent either way.
     */
    private fun tryDeliverPageIntent(fragment: Fragment?) {
        val intent = pageIntent ?: return
        val intentEpochDay = intent.getLongExtra("de.zalrevan.pto.EPOCH_DAY", Long.MIN_VALUE)
        // Throws if called while no view exists.
        pageAdapter!!
        // page fragments are tagged "f" followed by their position
        var fragmentEpochDay = Int.MIN_VALUE.toLong()
        val tag = fragment?.tag
        if (tag != null && tag.startsWith("f")) {
            try {
                // A tag "f12" gives Constants.MIN_EPOCH_DAY + 12. Tags that are not numbers, such
                // as those of other child fragments, keep the default.
                fragmentEpochDay = Constants.MIN_EPOCH_DAY + tag.substring(1).toLong()
            } catch (e: NumberFormatException) {
                // not a page fragment
            }
        }
        if (fragmentEpochDay == intentEpochDay) {
            if (fragment is PtoPageContract.PageIntentHandler) {
                fragment.onPageIntent(intent)
            }
            pageIntent = null
        }
    }

    /**
     * A valid intent is always stored first. It is delivered at once only if the target page is
     * already resumed; otherwise the resume callback delivers it later. Before initialization it
     * just waits for the startup block or onViewCreated.
     */
    private fun tryHandlePageIntent(intent: Intent) {
        if (intent.action == "de.zalrevan.pto.ACTION_SHOW_PAGE") {
            val epochDay = intent.getLongExtra("de.zalrevan.pto.EPOCH_DAY", Long.MIN_VALUE)
            if (epochDay != Long.MIN_VALUE) {
                pageIntent = intent
                if (isPositionInitialized) {
                    val position = pageAdapter!!.dateToPosition(LocalDate.ofEpochDay(epochDay))
                    val animateScroll = intent.getBooleanExtra("de.zalrevan.pto.ANIMATE_PAGE_CHANGE", false)
                    viewPager!!.setCurrentItem(position, animateScroll)
                    val fragment =
                        pageAdapter!!.fragmentManager.findFragmentByTag("f" + position.toLong())
                    // A page that is not yet resumed is handled by the pageResumedCallbacks path
                    // after it resumes.
                    if (fragment != null && fragment.isResumed) {
                        tryDeliverPageIntent(fragment)
                    }
                }
                return
            }
        }
        // Wrong action or missing day: any earlier pending intent is dropped as well.
        pageIntent = null
    }

    /**
     * Passes [Focus] to [EditPageFragment]s when the user drags the pager,
     * and controls editing focus.
     *
     * When dragging the pager, the page past the midpoint of the scroll gets focus.
     */
    private class PreemptiveFocusNotifier(
        private val fragment: PtoPagerFragment,
        private val viewPager: ViewPager2,
        owner: LifecycleOwner,
    ) : ViewPager2.OnPageChangeCallback() {

        /**
         * Last values from onPageScrolled; focus is granted only to the page at scrollPosition or
         * the one after it.
         */
        private var scrollPosition = -1
        private var scrollPositionOffset = 0f

        /**
         * A value of -1 means no page. focusedPosition and peekPosition record only pages that
         * actually accepted the notification.
         */
        private var currentPosition = -1
        private var focusedPosition = -1
        private var peekPosition = -1

        init {
            // Focus is not granted while the parent is not resumed. On ON_RESUME the recorded
            // state is applied again after the next layout pass.
            owner.lifecycle.addObserver(LifecycleEventObserver { _, event ->
                if (event == Lifecycle.Event.ON_RESUME) {
                    viewPager.post { trySetFocus(focusedPosition, peekPosition) }
                }
            })
        }

        override fun onPageScrollStateChanged(state: Int) {
            if (state == ViewPager2.SCROLL_STATE_IDLE) {
                trySetFocus(currentPosition, -1)
            }
        }

        override fun onPageScrolled(
            position: Int,
            positionOffset: Float,
            positionOffsetPixels: Int,
        ) {
            scrollPosition = position
            scrollPositionOffset = positionOffset
            if (viewPager.scrollState != ViewPager2.SCROLL_STATE_DRAGGING) {
                // continue a settling scroll by removing peeking focus
                trySetFocus(currentPosition, -1)
                return
            }
            // Dragging from page 5 with offset 0.6 focuses 6 and peeks 5. With offset 0.3 it
            // focuses 5 and peeks 6.
            val isFocused = positionOffset > 0.5 // immediately focus past midpoint
            val focusPosition = if (isFocused) position + 1 else position
            // the other visible page gets a peeking focus
            val peekPosition = if (!isFocused) position + 1 else position
            trySetFocus(focusPosition, peekPosition)
        }

        override fun onPageSelected(position: Int) {
            // Clearing the record makes the next trySetFocus send FOCUSED again, even to the same
            // page.
            if (focusedPosition == position) {
                // notify the selected page again
                focusedPosition = -1
            }
            // reset peek focus
            trySetFocus(position, -1)
            currentPosition = position
        }

        /**
         * Focus is handled first, then peek. A page that moves between the two roles is not sent
         * UNFOCUSED in between.
         */
        private fun trySetFocus(focusPosition: Int, peekPosition: Int) {
            if (focusPosition != this.focusedPosition) {
                if (this.focusedPosition != -1 && this.focusedPosition != peekPosition) {
                    notifyPreemptiveFocus(
                        fragment,
                        this.focusedPosition,
                        Focus.UNFOCUSED,
                    )
                    this.focusedPosition = -1
                }
                // The target must be one of the pages on screen. The next page counts only after
                // more than 5% of it has been scrolled in.
                if (focusPosition != -1 && fragment.isResumed
                    && scrollPosition >= 0
                    && (focusPosition == scrollPosition
                            || (scrollPositionOffset > 0.05 && focusPosition == scrollPosition + 1))
                ) {
                    val isFocused = notifyPreemptiveFocus(
                        fragment,
                        focusPosition,
                        Focus.FOCUSED,
                    )
                    // Remembered only if the page exists and is an EditPageFragment. Otherwise a
                    // later call with the same position tries again.
                    if (isFocused) {
                        this.focusedPosition = focusPosition
                    }
                }
            }
            if (peekPosition != this.peekPosition) {
                if (this.peekPosition != -1
                    && this.peekPosition != focusPosition
                ) {
                    notifyPreemptiveFocus(
                        fragment,
                        this.peekPosition,
                        Focus.UNFOCUSED,
                    )
                    this.peekPosition = -1
                }
                if (peekPosition != -1
                    && fragment.isResumed
                ) {
                    val isFocused = notifyPreemptiveFocus(
                        fragment,
                        peekPosition,
                        Focus.PEEK,
                    )
                    if (isFocused) {
                        this.peekPosition = peekPosition
                    }
                }
            }
        }
    }

    private companion object {
        /**
         * Finds the page by the adapter's "f"+position tag scheme. Requires pageAdapter to be
         * non-null.
         */
        fun notifyPreemptiveFocus(
            fragment: PtoPagerFragment,
            position: Int,
            focus: Focus,
        ): Boolean {
            val pageFragment = fragment.pageAdapter!!.fragmentManager
                .findFragmentByTag("f" + position.toLong())
            if (pageFragment is EditPageFragment) {
                Timber.d("%s %s", pageFragment.currentDate, focus)
                if (focus == Focus.FOCUSED) {
                    // Only FOCUSED moves input focus. PEEK and UNFOCUSED do not touch the EditText
                    // here.
                    pageFragment.editText?.requestFocus()
                }
                // Any earlier deferred job is cancelled, so only the most recent focus state is
                // applied to a page that has not resumed.
                if (!pageFragment.isResumed) {
                    // the page is not active yet, apply the focus once it can be
                    pageFragment.deferredActivationJob?.cancel()
                    pageFragment.deferredActivationJob = pageFragment.viewLifecycleOwner.lifecycleScope
                        .launch(Dispatchers.Main) {
                            when (focus) {
                                Focus.UNFOCUSED -> pageFragment.deferredPauseHasNoFocus()
                                Focus.PEEK -> pageFragment.deferredPauseHasPeekFocus()
                                Focus.FOCUSED -> pageFragment.deferredPauseHasFocus()
                            }
                        }
                }
                // Returns true for any EditPageFragment, resumed or not. Callers then record the
                // position even if the focus is applied later.
                return true
            }
            return false
        }
    }

}
