/*
 * Acts as one FlowCollector for many unrelated flows: classId picks what each emitted value does
 * to owner. Both value and owner are cast to the types that branch expects, so a mismatched pair
 * fails with ClassCastException. The branches stop the alarm service, refresh views and adapters,
 * drive a wake lock, forward a day-change signal, gather values into a collection, or capture a
 * single value and then abort collection.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package de.zalrevan.pto.reminder

import android.app.Service
import android.os.PowerManager
import android.view.View
import android.widget.ImageView
import androidx.activity.OnBackPressedCallback
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import de.zalrevan.datepicker.CustomDatePickerDialog
import de.zalrevan.pto.R
import de.zalrevan.pto.files.PageContentService.FileStatus
import de.zalrevan.pto.page.DatePickerDialogFragment
import de.zalrevan.pto.preferences.PtoPreferences
import de.zalrevan.pto.quicknotes.QuickNoteActivity
import de.zalrevan.pto.search.SearchAdapter
import de.zalrevan.pto.search.SearchInputHelper
import de.zalrevan.pto.util.PAGE_ISO_DATE_FORMATTER
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.internal.AbortFlowException
import kotlinx.coroutines.withContext
import kotlin.jvm.internal.Ref

internal class AlarmServiceFlowCollector(
    private val classId: Int,
    private val owner: Any,
) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        when (classId) {
            // Same rule as the preference collector in AlarmService.onCreate: disabled event
            // reminders stop the service and remove its notification.
            0 -> {
                val preferences = value as PtoPreferences
                with(owner as AlarmService) {
                    if (!preferences.isEventRemindersEnabled) {
                        stopForeground(Service.STOP_FOREGROUND_REMOVE)
                        stopSelf()
                    }
                }
            }
            1 -> {
                val usePageFormatter = value as Boolean
                with(owner as DatePickerDialogFragment) {
                    val dialog = this.dialog as CustomDatePickerDialog?
                    if (dialog != null) {
                        // Chooses the page ISO formatter or a full localized date. The title is
                        // rewritten only when the formatter actually changes, using the selected
                        // date or, if none is selected, the start date.
                        val formatter = if (usePageFormatter) PAGE_ISO_DATE_FORMATTER
                        else DateTimeFormatter.ofLocalizedDate(FormatStyle.FULL)
                        if (formatter != dialog.dateFormatter) {
                            dialog.dateFormatter = formatter
                            val date = dialog.datePickerView.selectedDate ?: dialog.startDate
                            dialog.setTitle(dialog.dateFormatter.format(date))
                        }
                    }
                }
            }
            2 -> {
                (owner as OnBackPressedCallback).isEnabled = value as Boolean
            }
            3 -> {
                (owner as View).isVisible = value as Boolean
            }
            4 -> {
                val fileStatus = value as FileStatus
                with(owner as ImageView) {
                    // Saving and Loading share the busy icon; any status outside these cases
                    // throws.
                    val imageRes = when {
                        fileStatus == FileStatus.Saving || fileStatus == FileStatus.Loading -> R.drawable.ic_filestatus_busy
                        fileStatus == FileStatus.Modified -> R.drawable.ic_filestatus_modified
                        fileStatus == FileStatus.Saved -> R.drawable.ic_filestatus_saved
                        fileStatus is FileStatus.Error -> R.drawable.ic_filestatus_error
                        else -> throw NoWhenBranchMatchedException()
                    }
                    setImageResource(imageRes)
                    // Only Error and Modified can be tapped. Pressed state is cleared when the
                    // icon stops being clickable so it does not stay highlighted.
                    val clickable = fileStatus is FileStatus.Error || fileStatus == FileStatus.Modified
                    isClickable = clickable
                    if (!clickable) {
                        isPressed = false
                    }
                    // emit does not return for 100 ms after each settled status, so the next value
                    // is handled no sooner; busy statuses pass through at once.
                    if (fileStatus != FileStatus.Saving && fileStatus != FileStatus.Loading) {
                        delay(100)
                    }
                }
            }
            5 -> {
                val preferences = value as PtoPreferences
                // Runs the fragment update on the main dispatcher, whatever dispatcher the flow is
                // collected on.
                withContext(Dispatchers.Main) {
                    (owner as Fragment).updatePreferences(preferences)
                }
            }
            6 -> {
                val shouldFinish = value as Boolean
                with(owner as QuickNoteActivity) {
                    // isFinishing keeps a repeated true from calling finish a second time.
                    if (shouldFinish && !isFinishing) finish()
                }
            }
            7 -> {
                // An empty set releases the lock. Each non-empty set acquires it again for 30 s,
                // renewing the timeout while pages keep arriving.
                val pages = value as Set<*>
                (owner as PowerManager.WakeLock).also { wakeLock ->
                    if (pages.isEmpty()) wakeLock.release() else wakeLock.acquire(30_000L)
                }
            }
            8 -> {
                val alarm = value as WakeupScheduler.AlarmHandle
                // Only the day-change alarm handle raises the signal; tryEmit does not suspend
                // this collector.
                if (alarm == UpcomingPageWatcher.daychangeAlarm) {
                    (owner as UpcomingPageWatcher).currentDayCheckSignal.tryEmit(Unit)
                }
            }
            9 -> {
                (owner as SearchInputHelper).setSearchInput(value as CharSequence)
            }
            10 -> {
                val todayDate = value as LocalDate
                with(owner as SearchAdapter) {
                    today = todayDate
                    // Worked cases: old 3, new 5 gives moved(3, 5); old 3, new −1 gives
                    // removed(3); old −1, new 2 gives inserted(2). A negative index is treated as
                    // no today row.
                    val oldTodayIndex = todayIndex
                    val newTodayIndex = SearchAdapter.findTodayIndex(list, todayDate, 0)
                    if (oldTodayIndex >= 0) {
                        if (newTodayIndex >= 0) {
                            if (oldTodayIndex != newTodayIndex) {
                                notifyItemMoved(oldTodayIndex, newTodayIndex)
                            }
                        } else {
                            notifyItemRemoved(oldTodayIndex)
                        }
                    } else if (newTodayIndex >= 0) {
                        notifyItemInserted(newTodayIndex)
                    }
                    // Stored last so the next date compares against this position.
                    todayIndex = newTodayIndex
                }
            }
            // Appends every value, duplicates and nulls included, to the owner collection.
            11 -> {
                (owner as MutableCollection<Any?>).add(value)
            }
            else -> {
                (owner as Ref.ObjectRef<Any?>).element = value
                // Any other classId stores the value in the ref and throws AbortFlowException to
                // end collection, so only the first value is kept.
                throw AbortFlowException(this)
            }
        }
    }
}
