/*
 * Shows a month grid for picking a date: six rows of seven day cells are built once, then refilled
 * for whichever month is current, with previous/next buttons and a drop-down list for jumping
 * between months. Most display settings re-run the grid refresh when they are set. The refresh
 * does nothing until the view is attached, because day decorators bind inside a coroutine scope
 * that exists only while attached; each month gets its own child scope, cancelled when the grid is
 * refilled. One tap selects a day and retitles the dialog, and a second tap on the same day
 * reports it and dismisses the dialog. Month, selection and drop-down visibility survive state
 * saving.
 */
package de.zalrevan.datepicker

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Rect
import android.os.Parcel
import android.os.Parcelable
import android.util.AttributeSet
import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView

import androidx.appcompat.widget.ListPopupWindow
import androidx.core.view.plusAssign
import de.zalrevan.pto.R

import java.text.DateFormatSymbols
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.YearMonth

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.isActive
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import kotlinx.coroutines.plus

class DatePickerView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : LinearLayout(context, attrs, R.attr.datepickerStyle) {

    private val yearMonthText: TextView
    private val yearMonthDropDown: YearMonthDropDownWindow

    private val yearMonthAdapter = YearMonthAdapter(context)

    /**
     * All 42 cells in row-major order, so index = row * 7 + column; getDayOfMonthView and
     * updateDaysInMonth both rely on this order.
     */
    private val dayViews: ArrayList<DayView>
    private val weekRows: ArrayList<ViewGroup>

    /**
     * Scratch buffers filled by showYearMonthDropDown on every call.
     */
    private val rect = Rect()
    private val coordinates = IntArray(2)

    private val onDayOfMonthClickListener = OnClickListener { onDayOfMonthClick(it) }

    /**
     * Assigned by goToMonth at the end of init; the setters that run earlier in init reach
     * updateDaysInMonth, which returns before reading it because attachedScope is still null.
     */
    private lateinit var currentMonth: YearMonth

    /**
     * Changed only by selectDate and onRestoreInstanceState.
     */
    var selectedDate: LocalDate? = null
        private set

    var listener: DatePickerListener? = null

    /**
     * Refreshes only on an actual change, so setting the current value costs nothing.
     */
    var isOverflowVisible = true
        set(value) {
            if (value != field) {
                field = value
                updateDaysInMonth()
            }
        }

    var isLastWeekRowAlwaysVisible: Boolean = false
        set(value) {
            if (value != field) {
                field = value
                updateDaysInMonth()
            }
        }

    var firstDayOfWeek: DayOfWeek = DayOfWeek.MONDAY
        set(value) {
            if (value != field) {
                field = value
                updateDayOfWeekLabels()
                // the cells move under their new weekdays
                updateDaysInMonth()
            }
        }

    /**
     * Stored in the adapter; changing it redraws only the drop-down list, not the day grid.
     */
    var monthDecorators: List<MonthDecorator>
        get() = yearMonthAdapter.decorators
        set(value) {
            yearMonthAdapter.decorators = value
            yearMonthAdapter.notifyDataSetChanged()
        }

    /**
     * Unlike the Boolean settings, any assignment refreshes the grid, even the same list.
     */
    var dayDecorators: List<DayDecorator> = emptyList()
        set(value) {
            field = value
            updateDaysInMonth()
        }

    /**
     * Created on attach and cancelled on detach; null or inactive means updateDaysInMonth is
     * skipped.
     */
    private var attachedScope: CoroutineScope? = null
    /**
     * Child of attachedScope holding the decorator jobs for the month now shown.
     */
    private var currentMonthScope: CoroutineScope? = null

    init {
        orientation = VERTICAL

        val inflater = LayoutInflater.from(context)
        inflater.inflate(R.layout.datepicker_view_main, this)

        val weekRowsContainer = findViewById<ViewGroup>(R.id.week_rows_container)
        val weekRows = ArrayList<ViewGroup>()
        val dayViews = ArrayList<DayView>()
        // Six rows cover the worst case, a 31-day month whose first day falls in the last column:
        // 6 + 31 = 37 cells.
        repeat(6) {
            val weekRow = inflater.inflate(
                    R.layout.datepicker_view_week_row_container, weekRowsContainer, false) as ViewGroup
            weekRows += weekRow
            repeat(7) {
                val dayOfMonthView = inflater.inflate(
                        R.layout.datepicker_view_day, weekRow, false) as DayView
                dayOfMonthView.setOnClickListener(onDayOfMonthClickListener)
                weekRow += dayOfMonthView
                dayViews += dayOfMonthView
            }
            weekRowsContainer += weekRow
        }
        this.weekRows = weekRows
        this.dayViews = dayViews

        // Read after the cells exist because the setters below call updateDaysInMonth.
        val typedArray = context.obtainStyledAttributes(attrs,
                R.styleable.DatePicker_DatePickerView, R.attr.datepickerStyle, 0)
        isLastWeekRowAlwaysVisible = typedArray.getBoolean(R.styleable.DatePicker_DatePickerView_isLastWeekRowAlwaysVisible, false)
        isOverflowVisible = typedArray.getBoolean(R.styleable.DatePicker_DatePickerView_isOverflowVisible, true)
        val yearMonthDropDownTheme = typedArray.getResourceId(R.styleable.DatePicker_DatePickerView_yearMonthDropDownTheme, 0)
        typedArray.recycle()

        // A resource id of 0 means no theme attribute was given, so the drop-down uses the view's
        // own context.
        val yearMonthDropDownContext = if (yearMonthDropDownTheme != 0) {
            ContextThemeWrapper(context, yearMonthDropDownTheme)
        } else {
            context }

        yearMonthText = findViewById(R.id.yearMonthText)
        yearMonthDropDown = YearMonthDropDownWindow(yearMonthDropDownContext,
                attrs, R.attr.datepickerStyle).apply {
            isModal = true
            inputMethodMode = ListPopupWindow.INPUT_METHOD_NOT_NEEDED
        }.also {
            it.anchorView = yearMonthText
            it.setAdapter(yearMonthAdapter)
            // Position is a month offset from YearMonthAdapter.minMonth: position 0 is minMonth,
            // position 13 is 13 months later.
            it.setOnItemClickListener { _, _, position, _ ->
                goToMonth(YearMonthAdapter.minMonth.plusMonths(position.toLong()))
                it.dismiss()
            }
        }
        // Ignoring taps while the list is open keeps show() from running a second time.
        yearMonthText.setOnClickListener { if (!yearMonthDropDown.isShowing) showYearMonthDropDown() }

        findViewById<ImageButton>(R.id.previousMonth).setOnClickListener {
            goToMonth(currentMonth.minusMonths(1))
        }
        findViewById<ImageButton>(R.id.nextMonth).setOnClickListener {
            goToMonth(currentMonth.plusMonths(1))
        }

        updateDayOfWeekLabels()

        val currentMonth = YearMonth.now()
        goToMonth(currentMonth)
    }

    /**
     * The old cell is cleared only if its date still lies inside the 42 displayed cells; otherwise
     * getDayOfMonthView returns null and nothing changes.
     */
    private fun selectDate(date: LocalDate) {
        if (date != selectedDate) {
            selectedDate?.let { getDayOfMonthView(it)?.isSelected = false }
            selectedDate = date
            getDayOfMonthView(date)?.isSelected = true
            listener?.let {
                // The listener is cast to CustomDatePickerDialog so its title can show the
                // formatted date.
                val dialog = it as CustomDatePickerDialog
                dialog.setTitle(dialog.dateFormatter.format(date))
            }
        }
    }

    /**
     * A tap on the already selected date confirms it; a tap on any other cell only moves the
     * selection.
     */
    private fun onDayOfMonthClick(view: View) {
        view as DayView
        if (view.date == selectedDate) {
            listener?.let {
                val dialog = it as CustomDatePickerDialog
                dialog.listener?.invoke(view.date)
                dialog.dismiss()
            }
            return
        }
        selectDate(view.date)
    }

    /**
     * Example: the month starts on a Wednesday with Monday first, so the offset is 2; the 10th
     * gives daysFromStart 9 and index 11, row 1, column 4. A date before the grid or more than 42
     * cells in returns null.
     */
    fun getDayOfMonthView(targetDate: LocalDate): DayView? {
        val firstDayOfMonth = currentMonth.atDay(1)
        val daysFromStart = targetDate.toEpochDay() - firstDayOfMonth.toEpochDay()
        val index = daysFromStart + getDayOfWeekIndex(firstDayOfMonth.dayOfWeek)

        return if (index in 0 until dayViews.size) dayViews[index.toInt()] else null
    }

    /**
     * Column of a weekday counted from firstDayOfWeek; adding 7 keeps the result non-negative.
     * With Sunday first, Monday gives (1 - 7 + 7) % 7 = 1.
     */
    fun getDayOfWeekIndex(dayOfWeek: DayOfWeek): Int {
        return (dayOfWeek.value - firstDayOfWeek.value + 7) % 7
    }

    /**
     * The selection is kept across months and shows again when its month returns.
     */
    fun goToMonth(month: YearMonth) {
        currentMonth = month
        yearMonthText.text = yearMonthAdapter.getMonthText(currentMonth)
        updateDaysInMonth()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // A fresh scope per attach; the refresh below catches up on updates skipped while
        // detached.
        attachedScope = CoroutineScope(Dispatchers.Main.immediate + Job())
        updateDaysInMonth()
    }

    override fun onDetachedFromWindow() {
        // Cancelling the parent also cancels currentMonthScope, because its Job is a child of this
        // one.
        attachedScope?.cancel()
        super.onDetachedFromWindow()
    }

    override fun onSaveInstanceState(): Parcelable {
        val superState = super.onSaveInstanceState()
        return SavedState(superState, currentMonth, selectedDate, yearMonthDropDown.isShowing)
    }

    override fun onRestoreInstanceState(state: Parcelable) {
        val savedState = state as SavedState

        super.onRestoreInstanceState(savedState.superState)

        // Assigned directly rather than through selectDate, so no title update; goToMonth marks
        // the cell when attached.
        selectedDate = savedState.selectedDate
        goToMonth(savedState.currentMonth)

        if (savedState.isYearMonthDropDownShown) {
            // Deferred until layout, since the drop-down is positioned from the anchor's on-screen
            // location.
            // Once only, so a drop-down that the user dismissed does not show again on the next
            // layout.
            viewTreeObserver?.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    viewTreeObserver.removeOnGlobalLayoutListener(this)
                    showYearMonthDropDown()
                }
            })
        }
    }

    /**
     * dropDownOffset is the distance from the top of the visible window frame to the month text. A
     * negative verticalOffset lifts the popup to the frame top, and the list is then scrolled so
     * the current month's row lies at that distance, over the text.
     */
    fun showYearMonthDropDown() {
        getWindowVisibleDisplayFrame(rect)
        yearMonthText.getLocationOnScreen(coordinates)
        val dropDownOffset = (coordinates[1] - rect.top)
        yearMonthDropDown.apply {
            verticalOffset = -dropDownOffset
            show()
            // Index is year * 12 + month minus minMonthIndex; a month two after the adapter's
            // first gives 2.
            val index = currentMonth.let { (it.year * 12) + it.monthValue } - YearMonthAdapter.minMonthIndex
            setSelection(index)

            // The list view exists only after show().
            val list = listView!!
            list.setSelectionFromTop(index, dropDownOffset)
        }
    }

    /**
     * Puts each weekday's short name in the header column given by getDayOfWeekIndex; with Sunday
     * first, Monday's name goes to weekday_2.
     */
    fun updateDayOfWeekLabels() {
        val dayNames = DateFormatSymbols.getInstance().shortWeekdays
        DayOfWeek.values().forEach { dayOfWeek ->
            val index = getDayOfWeekIndex(dayOfWeek)
            val label = findViewById<TextView>(weekdays[index])
            label.text = dayNames[1 + dayOfWeek.value % 7]  // shortWeekdays is indexed by Calendar constants, Sunday at 1
        }
    }

    fun updateDaysInMonth() {
        // Skips while detached or after the attached scope is cancelled.
        val scope = attachedScope?.takeIf { it.isActive } ?: return

        val firstOfMonth = currentMonth.atDay(1)

        // Decorator jobs for the previous fill are cancelled so they stop binding cells that now
        // show other dates.
        currentMonthScope?.cancel()
        val currentMonthScope = (scope + Job(parent = scope.coroutineContext.job))
            .also { this.currentMonthScope = it }

        val monthStartDayOfWeekIndex = getDayOfWeekIndex(firstOfMonth.dayOfWeek)
        val monthLength = currentMonth.lengthOfMonth()
        // First cell date: the first of the month moved back by its column, so the grid starts on
        // firstDayOfWeek.
        var date = currentMonth.atDay(1).minusDays(monthStartDayOfWeekIndex.toLong())
        // A sixth row is needed when column offset plus month length exceeds 35 cells, for example
        // offset 5 and 31 days gives 36.
        val needLastRow = isLastWeekRowAlwaysVisible || monthStartDayOfWeekIndex + monthLength > 35

        dayViews.forEachIndexed { index, dayOfMonthView ->
            val dayDecorators = this.dayDecorators
            dayOfMonthView.date = date
            dayOfMonthView.text = date.dayOfMonth.toString()
            dayOfMonthView.setTextAppearance(dayOfMonthView.normalTextAppearance)
            dayOfMonthView.background = dayOfMonthView.normalBackground
            // One coroutine per decorator per cell; on Main.immediate it starts at once when
            // called on the main thread, running until it first suspends.
            date.let { date -> dayDecorators.forEach { currentMonthScope.launch { dayOfMonthView.bind(it, date) } } }
            val isInCurrentMonth = currentMonth.year == date.year && currentMonth.month == date.month
            dayOfMonthView.isActivated = isInCurrentMonth
            dayOfMonthView.isSelected = date == selectedDate
            when {
                isInCurrentMonth -> dayOfMonthView.visibility = VISIBLE
                // Overflow cells in the sixth row stay hidden unless that row is shown.
                isOverflowVisible && (index < 35 || needLastRow) -> dayOfMonthView.visibility = VISIBLE
                else -> dayOfMonthView.visibility = INVISIBLE
            }
            date = date.plusDays(1)
        }
        // GONE removes the whole row from layout when the month fits in five rows.
        weekRows[5].visibility = if (needLastRow) VISIBLE else GONE
    }

    companion object {
        /**
         * Header label ids in column order, indexed by getDayOfWeekIndex.
         */
        private val weekdays = intArrayOf(
                R.id.weekday_1, R.id.weekday_2, R.id.weekday_3, R.id.weekday_4, R.id.weekday_5,
                R.id.weekday_6, R.id.weekday_7, )
    }


    /**
     * Switches the list to single-choice mode each time the popup is shown, once super.show() has
     * created the list view.
     */
    private class YearMonthDropDownWindow(context: Context, attrs: AttributeSet?, defStyleAttr: Int)
        : ListPopupWindow(context, attrs, defStyleAttr) {

        @SuppressLint("RestrictedApi")
        override fun show() {
            super.show()
            listView!!.choiceMode = ListView.CHOICE_MODE_SINGLE
        }
    }


    /**
     * Fields are written and read in the same order: super state, month, selected date, drop-down
     * flag.
     */
    data class SavedState(
            val superState: Parcelable?,
            val currentMonth: YearMonth,
            val selectedDate: LocalDate?,
            val isYearMonthDropDownShown: Boolean, ) : Parcelable {

        override fun describeContents(): Int = 0

        override fun writeToParcel(out: Parcel, flags: Int) {
            out.writeParcelable(superState, flags)
            @Suppress("DEPRECATION")
            out.writeSerializable(currentMonth)
            @Suppress("DEPRECATION")
            out.writeSerializable(selectedDate)
            // The flag is stored as 1 or 0; any non-zero value reads back as true.
            out.writeInt(if (isYearMonthDropDownShown) 1 else 0)
        }

        companion object CREATOR : Parcelable.Creator<SavedState> {
            override fun createFromParcel(parcel: Parcel): SavedState {
                return SavedState(
                        parcel.readParcelable(SavedState::class.java.classLoader),
                        parcel.readSerializable() as YearMonth,
                        parcel.readSerializable() as? LocalDate,
                        parcel.readInt() != 0)
            }

            /**
             * Creates the empty array of nullable SavedState slots that Parcelable.Creator
             * requires.
             */
            override fun newArray(size: Int): Array<SavedState?> {
                return arrayOfNulls(size)
            }
        }
    }

}
