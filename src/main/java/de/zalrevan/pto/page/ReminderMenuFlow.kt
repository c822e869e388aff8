package de.zalrevan.pto.page

import android.view.View
import android.view.animation.Animation
import android.widget.ImageView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle
import de.zalrevan.pto.reminder.ReminderStatusPresenter
import de.zalrevan.pto.util.repeatOnAttach
import kotlinx.coroutines.flow.MutableStateFlow

suspend fun EditPageFragment.launchReminderStateMenu(
    iconView: ImageView,
    iconAnimation: MutableStateFlow<Animation?>,
    statusPresenter: ReminderStatusPresenter,
) {
    // The block restarts on every attach, so a stored animation is replayed after reattaching.
    iconView.repeatOnAttach {
        iconAnimation.value?.let { iconView.startAnimation(it) }
        // Status is collected only while the view lifecycle is STARTED, and the icon shows for an
        // upcoming or ringing reminder.
        viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
            statusPresenter.reminderStatus.collect { status ->
                iconView.visibility =
                    if (status !is ReminderStatusPresenter.ReminderStatus.None) View.VISIBLE else View.GONE
            }
        }
    }
}
