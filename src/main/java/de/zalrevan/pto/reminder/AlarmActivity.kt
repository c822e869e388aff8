/*
 * Shows the ringing reminder full screen and offers mute, stop, open-app and swipe-away controls.
 * The screen follows the alarm state flow from the application's state provider: a Started state
 * fills in the time and title and shows mute only while unmuted, and a Stopped state closes the
 * activity. The buttons send MUTE_ALARM or STOP_ALARM actions to AlarmService through
 * startService. The service is bound in onResume and unbound in onPause.
 */
package de.zalrevan.pto.reminder

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.os.IBinder
import android.view.View
import android.widget.Scroller
import android.widget.TextView
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Guideline
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsCompat.Type
import androidx.core.view.updatePadding
import androidx.lifecycle.lifecycleScope
import de.zalrevan.pto.MainActivity
import de.zalrevan.pto.R
import de.zalrevan.pto.ptoApplication
import de.zalrevan.pto.quicknotes.SwipeToDismissDetector
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import java.time.format.DateTimeFormatter
import java.util.Locale

class AlarmActivity : AppCompatActivity() {

    // Bound while resumed so the alarm service stays alive.
    private val serviceConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, service: IBinder?) = Unit
        override fun onServiceDisconnected(name: ComponentName?) = Unit
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_alarm)

        val swipeTarget = findViewById<View>(R.id.quicknoteContainer)
        val innerContent = findViewById<ConstraintLayout>(R.id.innerContent)
        val alarmTitle = findViewById<TextView>(R.id.alarmTitle)
        val alarmMessage = findViewById<TextView>(R.id.alarmMessage)
        val mute = findViewById<View>(R.id.muteButton)
        val dismiss = findViewById<View>(R.id.dismissButton)
        val openPage = findViewById<View>(R.id.openPageButton)
        val bottomInsetsGuide = findViewById<Guideline>(R.id.bottomInsetsGuide)

        // Top and side insets become padding, but the bottom inset moves the guideline instead.
        // For example, a 48px navigation bar gives bottom padding 0 and a guideline end of 48.
        // Returning CONSUMED stops innerContent's children from receiving these insets.
        ViewCompat.setOnApplyWindowInsetsListener(innerContent) { v, insets ->
            val combined = insets.getInsets(Type.systemBars() or Type.displayCutout())
            v.updatePadding(left = combined.left, top = combined.top, right = combined.right, bottom = 0)
            bottomInsetsGuide.setGuidelineEnd(combined.bottom)
            WindowInsetsCompat.CONSUMED
        }

        mute.setOnClickListener {
            val intent = Intent(this, AlarmService::class.java).setAction("de.zalrevan.pto.reminder.MUTE_ALARM")
            startService(intent)
        }
        // The activity finishes right away instead of waiting for the Stopped state to arrive
        // through the collector below.
        dismiss.setOnClickListener {
            val intent = Intent(this, AlarmService::class.java).setAction("de.zalrevan.pto.reminder.STOP_ALARM")
            startService(intent)
            finish()
        }
        // first() reads only the current state. MainActivity opens only if the alarm is still
        // Started; otherwise the tap does nothing.
        openPage.setOnClickListener {
            lifecycleScope.launch {
                val state = ptoApplication.alarmServiceStateProvider.alarmState.first()
                if (state is AlarmServiceStateProvider.AlarmState.Started) {
                    startActivity(Intent(this@AlarmActivity, MainActivity::class.java))
                }
            }
        }

        // The collection runs in lifecycleScope, so it is cancelled when the activity is
        // destroyed. Each emission sets the mute visibility before the state-specific handling.
        lifecycleScope.launch {
            ptoApplication.alarmServiceStateProvider.alarmState.collect { state ->
                mute.visibility = if (state is AlarmServiceStateProvider.AlarmState.Started && !state.isMuted) {
                    View.VISIBLE
                } else {
                    View.GONE
                }
                when (state) {
                    is AlarmServiceStateProvider.AlarmState.Started -> {
                        val reminder = state.reminder
                        // The H pattern is 24-hour without a leading zero, so a target of 07:05
                        // shows as "@7:05" and 19:05 as "@19:05".
                        alarmTitle.text = "@" +
                            reminder.targetTime.format(DateTimeFormatter.ofPattern("H:mm", Locale.getDefault()))
                        alarmMessage.text = reminder.title
                    }
                    AlarmServiceStateProvider.AlarmState.Stopped -> {
                        // The dismiss button or a swipe may already have finished the activity
                        // before Stopped arrives.
                        if (!isFinishing) {
                            finish()
                        }
                    }
                }
            }
        }

        // The detector handles touches on the quick-note container and receives its window insets
        // together with a vertical edge margin. A completed swipe only calls finish() and sends no
        // action to AlarmService.
        val swipeToDismissDetector = SwipeToDismissDetector(
            swipeTarget,
            Scroller(swipeTarget.context, null, false),
        )
        swipeTarget.setOnTouchListener(swipeToDismissDetector)
        val edgeMarginVertical = swipeTarget.context.resources
            .getDimensionPixelSize(R.dimen.swipe_to_dismiss_edge_margin_vertical)
        ViewCompat.setOnApplyWindowInsetsListener(swipeTarget) { _, insets ->
            swipeToDismissDetector.onApplyWindowInsets(insets, edgeMarginVertical)
        }
        swipeToDismissDetector.onSwipeDismissListener = SwipeToDismissDetector.OnSwipeDismissListener { finish() }
    }

    override fun onResume() {
        super.onResume()
        val serviceIntent = Intent(this, AlarmService::class.java)
        // BIND_AUTO_CREATE creates the service if it is not running. Each bind here is paired with
        // exactly one unbind in onPause.
        bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE)
    }

    override fun onPause() {
        unbindService(serviceConnection)
        super.onPause()
    }
}
