/*
 * Lists every month from January of year 0 through December 9999, one row per month, with position
 * 0 being minMonth. Each row's ViewHolder sets the label at once. While the row is attached to a
 * window that has a lifecycle owner, it launches one coroutine per MonthDecorator on a main scope
 * and applies whatever each returns. The scope is created on attach and cancelled on detach or on
 * lifecycle destroy. A rebind cancels the previous decorate job, so a recycled row abandons
 * pending decorations for its old month.
 */
package de.zalrevan.datepicker

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.findViewTreeLifecycleOwner
import de.zalrevan.pto.R
import java.text.DateFormatSymbols
import java.time.YearMonth
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

internal class YearMonthAdapter(
    private val context: Context,
) : BaseAdapter() {

    companion object {
        val minMonth: YearMonth = YearMonth.of(0, 1)
        private val maxMonth = YearMonth.of(9999, 12)
        /**
         * Months are counted as year*12+month, so minMonthIndex is 0*12+1 = 1.
         */
        val minMonthIndex = (minMonth.year * 12) + minMonth.monthValue
        /**
         * 9999*12+12 − 1 + 1 gives 120000 rows.
         */
        private val monthCount = (maxMonth.year * 12) + maxMonth.monthValue - minMonthIndex + 1
    }

    private val monthTextArray: Array<String>
    private val monthFormat: String

    init {
        val dateSymbols = DateFormatSymbols.getInstance()
        monthTextArray = dateSymbols.getShortMonths()
        monthFormat = context.getString(R.string.datepicker_title_format)
    }

    var decorators: List<MonthDecorator> = emptyList()

    override fun getCount(): Int = monthCount

    /**
     * Position 14 maps to January of year 0 plus 14 months, which is March of year 1.
     */
    override fun getItem(position: Int): Any = minMonth.plusMonths(position.toLong())

    override fun getItemId(position: Int): Long = position.toLong()

    override fun hasStableIds(): Boolean = true

    /**
     * monthValue is 1-based, so it is shifted to index the short month names. The pattern receives
     * the name first, then the year.
     */
    fun getMonthText(yearMonth: YearMonth) = monthFormat.format(
        monthTextArray[yearMonth.monthValue - 1],
        yearMonth.year,
    )

    override fun getView(
        position: Int,
        convertView: View?,
        parent: ViewGroup,
    ): View {
        val vh: ViewHolder
        if (convertView != null) {
            vh = convertView.tag as ViewHolder
        } else {
            val newConvertView = LayoutInflater.from(context)
                .inflate(R.layout.datepicker_row_year_month, parent, false)
            // Stored in the tag so the convertView branch can recover the holder.
            newConvertView.tag = ViewHolder(newConvertView).also { vh = it }
        }

        val yearMonth = minMonth.plusMonths(position.toLong())
        vh.bind(yearMonth)
        return vh.view
    }

    private inner class ViewHolder(val view: View) {

        private val textView: DecorableTextView = view.findViewById(R.id.textView)
        /**
         * Non-null only while attached with a lifecycle owner; bind uses it as the gate for
         * decorating.
         */
        private var attachedScope: CoroutineScope? = null
        private var decorateJob: Job? = null
        private var currentMonth: YearMonth? = null

        init {
            view.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
                override fun onViewAttachedToWindow(view: View) {
                    // Without a lifecycle owner no scope is made, and bind only sets the text.
                    val lifecycleOwner = view.findViewTreeLifecycleOwner() ?: return
                    attachedScope = MainScope().also { scope ->
                        lifecycleOwner.lifecycle.addObserver(
                            LifecycleEventObserver { _, event ->
                                if (event == Lifecycle.Event.ON_DESTROY) {
                                    attachedScope = null
                                    scope.cancel()
                                }
                            }
                        )
                    }
                    // Rebinds the month set while detached, now that a scope exists to run the
                    // decorators.
                    currentMonth?.also { bind(it) }
                }

                override fun onViewDetachedFromWindow(view: View) {
                    decorateJob?.cancel()
                    decorateJob = null
                    // Bind then skips decorating until the view is attached again, which makes a
                    // new scope.
                    attachedScope?.cancel()
                    attachedScope = null
                }
            })
        }

        fun bind(yearMonth: YearMonth) {
            // Kept even when no scope exists, so the attach listener can rebind later.
            currentMonth = yearMonth
            textView.text = getMonthText(yearMonth)
            val scope = attachedScope
            if (scope != null) {
                // Resets the normal style before decorating, because applyDecoration never undoes
                // the styling left from a previous month.
                textView.setTextAppearance(textView.normalTextAppearance)
                textView.background = textView.normalBackground
                decorateJob?.cancel()
                // The decorators run as concurrent children of one job. Their results are applied
                // as each finishes, so the last decorator to finish wins for a given property.
                decorateJob = scope.launch {
                    decorators.forEach { launch { textView.applyDecoration(it.decorate(yearMonth)) } }
                }
            }
        }
    }
}
