/*
 * Turns a ViewPager2's page selection into a Flow that first emits the current page and then each
 * newly selected position.
 */
package de.zalrevan.pto.util.viewpager

import androidx.viewpager2.widget.ViewPager2

import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow

fun ViewPager2.currentItemFlow(): Flow<Int> = callbackFlow {
    // forwards every newly selected page to the flow
    val callback = object : ViewPager2.OnPageChangeCallback() {
        override fun onPageSelected(position: Int) {
            trySend(position)
        }
    }
    registerOnPageChangeCallback(callback)
    send(currentItem)
    // Suspends until the collector cancels, then removes the callback from the pager.
    awaitClose {
        unregisterOnPageChangeCallback(callback)
    }
}
