/*
 * Shows a CustomDatePickerDialog opened at a date passed as an epoch-day argument, and hands the
 * date the user picks, or today's date from the Today button, to the enclosing PtoPagerFragment's
 * goToPage. onAttach takes the logger, preferences flow and file helper from the context, and
 * onCreate, selectToday and the decorators all read them afterwards. While the fragment is
 * started, it watches the ISO-date preference and swaps the dialog's formatter and title. Four
 * nested decorators mark today and the days or months that have entries, loading that data once
 * per month or year on lifecycleScope and caching the Deferred results.
 */
package de.zalrevan.pto.page

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.DialogInterface.BUTTON_NEGATIVE
import android.content.DialogInterface.BUTTON_NEUTRAL
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.lifecycle.withStarted
import de.zalrevan.datepicker.CustomDatePickerDialog
import de.zalrevan.datepicker.Decoration
import de.zalrevan.datepicker.DayDecorator
import de.zalrevan.datepicker.MonthDecorator
import de.zalrevan.pto.R
import de.zalrevan.pto.logger
import de.zalrevan.pto.preferences.DayFileLogger
import de.zalrevan.pto.preferences.PtoFileHelper
import de.zalrevan.pto.preferences.PtoPreferences
import de.zalrevan.pto.preferencesRepository
import de.zalrevan.pto.ptoApplication
import de.zalrevan.pto.util.PAGE_ISO_DATE_FORMATTER
import de.zalrevan.pto.util.SmallNumberSet
import java.time.LocalDate
import java.time.Month
import java.time.YearMonth
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

class DatePickerDialogFragment : DialogFragment() {

    private lateinit var logger: DayFileLogger
    private lateinit var preferences: Flow<PtoPreferences>
    private lateinit var fileHelper: Deferred<PtoFileHelper>
    /**
     * Set in onCreate; it is the dialog's initial date and gets its own background from
     * DayEntryDecorator.
     */
    private lateinit var startDate: LocalDate

    override fun onAttach(context: Context) {
        super.onAttach(context)
        logger = context.logger
        preferences = context.preferencesRepository.preferencesFlow
        fileHelper = context.ptoApplication.fileHelper
    }

    override fun onCancel(dialog: DialogInterface) {
        (parentFragment as? PtoPagerFragment ?: requireActivity() as PtoPagerFragment)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // A missing bundle or key both give -1, which means "use today"; an epoch day of -1 passed
        // on purpose is treated the same way.
        val startEpochDay = arguments?.getLong("epochDay", -1) ?: -1
        // Uses the system clock here, while selectToday and the today decorators take today from
        // the preferences' getTodayDate.
        startDate = if (startEpochDay == -1L) LocalDate.now() else LocalDate.ofEpochDay(startEpochDay)

        lifecycleScope.launch {
            // Collection restarts each time the lifecycle reaches STARTED and is cancelled when it
            // drops below, so no dialog updates happen while stopped.
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                // distinctUntilChanged lets only a change of the flag reach the dialog, not every
                // preferences emission.
                preferences.map { it.isIsoDateFormatEnabled }.distinctUntilChanged().collect { usePageFormatter ->
                    val dialog = dialog as CustomDatePickerDialog?
                    if (dialog != null) {
                        val formatter = if (usePageFormatter) PAGE_ISO_DATE_FORMATTER
                        else DateTimeFormatter.ofLocalizedDate(FormatStyle.FULL)
                        // Retitling only when the formatter changes avoids redrawing the title on
                        // the first emission if it already matches.
                        if (formatter != dialog.dateFormatter) {
                            dialog.dateFormatter = formatter
                            // Falls back to the dialog's start date while nothing is selected, so
                            // the title is never formatted from null.
                            val date = dialog.datePickerView.selectedDate ?: dialog.startDate
                            dialog.setTitle(dialog.dateFormatter.format(date))
                        }
                    }
                }
            }
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // The dialog starts with the ISO formatter; the collector in onCreate replaces it with the
        // localized FULL format once started if the preference is off.
        val dialog = CustomDatePickerDialog(
            requireContext(),
            { date -> handleDateSelection(date) },
            startDate,
            listOf(DayTodayDecorator(this), DayEntryDecorator(this)),
            listOf(MonthTodayDecorator(this), MonthEntryDecorator(this)),
            PAGE_ISO_DATE_FORMATTER,
        )
        // Launched as a coroutine because reading today's date from preferences suspends.
        dialog.setButton(BUTTON_NEUTRAL, getText(R.string.today)) { _, _ ->
            lifecycleScope.launch { selectToday() }
        }
        // cancel() goes through the dialog's cancel path, so onCancel runs just as for a back
        // press.
        dialog.setButton(BUTTON_NEGATIVE, getText(android.R.string.cancel)) { dialogInterface, _ ->
            dialogInterface.cancel()
        }
        return dialog
    }

    private suspend fun selectToday() {
        // first() takes the current preferences value once instead of observing further changes.
        val today = preferences.first().getTodayDate()
        // withStarted delays navigation until the lifecycle is at least STARTED, so a tap handled
        // while stopped is applied later.
        lifecycle.withStarted { handleDateSelection(today) }
    }

    internal fun handleDateSelection(date: LocalDate) {
        (parentFragment as? PtoPagerFragment ?: requireActivity() as PtoPagerFragment).goToPage(date)
    }

    private class DayTodayDecorator(fragment: DatePickerDialogFragment) : DayDecorator {

        /**
         * Started once when the decorator is built; every decorate call awaits this same result,
         * and it is cancelled with the fragment's lifecycle.
         */
        private val today = fragment.lifecycleScope.async {
            fragment.preferences.first().getTodayDate()
        }

        override suspend fun decorate(date: LocalDate): Decoration? {
            if (date == today.await()) {
                return Decoration.TextAppearance(R.style.Pto_TextAppearance_DatePicker_Day_Today)
            }
            return null
        }
    }

    private class MonthTodayDecorator(fragment: DatePickerDialogFragment) : MonthDecorator {

        private val today = fragment.lifecycleScope.async {
            fragment.preferences.first().getTodayDate()
        }

        override suspend fun decorate(month: YearMonth): Decoration? {
            val today = today.await()
            // Year and month must both match, e.g. today 2024-03-15 marks only YearMonth 2024-03,
            // not 2023-03.
            if (month.year == today.year && month.month == today.month) {
                return Decoration.TextAppearance(R.style.Pto_TextAppearance_DatePicker_YearMonth_Today)
            }
            return null
        }
    }

    private class DayEntryDecorator(private val fragment: DatePickerDialogFragment) : DayDecorator {

        /**
         * Storing the Deferred means concurrent decorate calls for one month share a single load;
         * a failed load stays cached, so later calls for that month log again and return the empty
         * set.
         */
        private val cache = HashMap<YearMonth, Deferred<SmallNumberSet>>()

        override suspend fun decorate(date: LocalDate): Decoration? {
            // The start date is checked first, so it shows the current background even when it
            // also has an entry.
            if (date == fragment.startDate) {
                val backgroundId = R.drawable.pto_datepicker_day_background_current
                return Decoration.Background(fragment.requireContext().getDrawable(backgroundId)!!)
            }
            val monthCache = getMonthCache(YearMonth.from(date))
            // Membership is tested by day-of-month number within the loaded month.
            if (date.dayOfMonth in monthCache) {
                val backgroundId = R.drawable.pto_datepicker_day_background_entry_nocurrent
                return Decoration.Background(fragment.requireContext().getDrawable(backgroundId)!!)
            }
            return null
        }

        private suspend fun getMonthCache(month: YearMonth): SmallNumberSet {
            // File access runs on Dispatchers.Default and first waits for the file helper to be
            // ready.
            val deferred = cache.getOrPut(month) { fragment.lifecycleScope.async(Dispatchers.Default) {
                fragment.fileHelper.await().getExistingDaysInMonth(month.year, month.monthValue)
            } }
            return try {
                deferred.await()
            } catch (e: Throwable) {
                // Rethrows if this caller was cancelled, so cancellation is neither logged nor
                // turned into an unmarked month.
                coroutineContext.ensureActive()
                fragment.logger.suspendLogException(e, tag = "DayEntryDecorator")
                // no days are marked when loading failed
                SmallNumberSet(0L)
            }
        }
    }

    private class MonthEntryDecorator(private val fragment: DatePickerDialogFragment) : MonthDecorator {

        /**
         * Keyed by year; one load per year serves all twelve months the picker asks about.
         */
        private val cache = HashMap<Int, Deferred<Set<Month>>>()

        override suspend fun decorate(month: YearMonth): Decoration? {
            val yearCache = getYearCache(month.year)
            // Stops before building a drawable if the caller was cancelled while waiting for the
            // year's data.
            coroutineContext.ensureActive()
            if (month.month in yearCache) {
                val backgroundId = R.drawable.pto_datepicker_month_background_entry
                return Decoration.Background(fragment.requireContext().getDrawable(backgroundId)!!)
            }
            return null
        }

        private suspend fun getYearCache(year: Int): Set<Month> {
            val deferred = cache.getOrPut(year) { fragment.lifecycleScope.async(Dispatchers.Default) {
                fragment.fileHelper.await().getExistingMonthsInYear(year)
            } }
            return try {
                deferred.await()
            } catch (e: Throwable) {
                // Same as for days: a cancelled caller rethrows, other errors are logged and mark
                // no months.
                coroutineContext.ensureActive()
                fragment.logger.suspendLogException(e, tag = "MonthEntryDecorator")
                // no months are marked when loading failed
                emptySet()
            }
        }
    }
}
