/*
 * Provides waitFor, the polling helper the tests use for anything the app finishes asynchronously.
 */
package de.zalrevan.pto

import android.os.Looper
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf

/** Runs the main looper until [condition] holds: the app works on its own dispatchers too. */
fun waitFor(timeoutMillis: Long = 10_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMillis
    while (!condition()) {
        // Checked only after a failed try, so the condition always runs at least once, and a
        // timeout fails as an assertion instead of hanging.
        assertTrue("timed out", System.currentTimeMillis() < end)
        shadowOf(Looper.getMainLooper()).idle()
        // The short real sleep lets threads other than the main looper make progress.
        Thread.sleep(10)
    }
}
