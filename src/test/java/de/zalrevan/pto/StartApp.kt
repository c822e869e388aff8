/*
 * Launches MainActivity under Robolectric with native graphics and lets it settle. It then dumps
 * the visible text and a PNG of the decor view to files. It serves as a runnable start command,
 * not a check. appendVisibleText walks the view tree depth first and collects the text of each
 * shown TextView.
 */
package de.zalrevan.pto

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * The start command: Robolectric, the host here, starts MainActivity as Android would, lets it
 * run, and writes the visible text to target/start-screen.txt and the screen to
 * target/start-screen.png. Run with the README's start command; it asserts nothing.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        // setup() takes the activity through create, start and resume, as a launch would.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Twenty rounds of 100 ms of looper time, with short real sleeps between them, so work on
        // other dispatchers can post back before the next round.
        repeat(20) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100))
            Thread.sleep(20)
        }
        val root = activity.window.decorView
        File("target/start-screen.txt").writeText(buildString { appendVisibleText(root) })
        // Both sizes are at least 1 because createBitmap throws on a zero width or height, which
        // an unmeasured view would give.
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        File("target/start-screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    private fun StringBuilder.appendVisibleText(view: View) {
        // isShown is false when the view or any ancestor is hidden, so whole hidden subtrees are
        // skipped.
        if (!view.isShown) return
        if (view is TextView && view.text.isNotEmpty()) appendLine(view.text)
        if (view is ViewGroup) for (i in 0 until view.childCount) appendVisibleText(view.getChildAt(i))
    }
}
