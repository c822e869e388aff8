package de.zalrevan.pto.util.viewpager

import kotlinx.coroutines.CoroutineScope
import androidx.viewpager2.widget.ViewPager2
import androidx.viewpager2.widget.ViewPager2.OnPageChangeCallback
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.yield

/**
 * Works around the ViewPager settling on a page other than the selected one.
 *
 * While the pager settles, a job scrolls again to the selected position, unless the pager
 * reaches that position first.
 */
class ScrollToPositionFix(
    private val viewPager: ViewPager2,
    private val scope: CoroutineScope,
) : OnPageChangeCallback() {

    private var reinforcerJob: Job? = null

    private var scrolledPosition = 0
    /**
     * -1 until the first page selection arrives.
     */
    private var selectedPosition = -1

    private var isReinforcing = false

    override fun onPageScrollStateChanged(state: Int) {
        if (state == ViewPager2.SCROLL_STATE_SETTLING) {

            // A settle started by the job's own setCurrentItem call must not launch another job.
            if (!isReinforcing) {
                reinforcerJob?.cancel()
                reinforcerJob = scope.launch {
                    // Suspends once so the scroll runs after this callback returns, giving
                    // onPageScrolled a chance to cancel the job first.
                    yield()
                    // page changes caused by this scroll must not replace the selected position
                    isReinforcing = true
                    try {
                        viewPager.setCurrentItem(selectedPosition, true)
                    } finally {
                        isReinforcing = false
                    }
                }
            }

        } else {

            // Dragging or idling ends the settle, so a pending reinforcement is dropped.
            reinforcerJob?.cancel()

        }
    }

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
        scrolledPosition = position
        // Only resting exactly on the selected page, with zero pixel offset, counts as reaching
        // it.
        if (position == selectedPosition && 0 == positionOffsetPixels) {
            reinforcerJob?.cancel()
        }
    }

    override fun onPageSelected(position: Int) {
        if (!isReinforcing) selectedPosition = position
    }
}
