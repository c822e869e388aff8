/*
 * Shows a dialog that edits an event's title and up to five reminder specs, shows its time, and on
 * OK writes the result into the parent EditPageFragment's page text. The edit state lives in four
 * properties, filled in onCreate from saved state or from the "textType" argument. The listeners
 * set up in onViewCreated change that state, and updateReminderSpecs makes the rows in
 * reminderContainer match it. On OK the specs are normalised and checked: if any is invalid the
 * errors are shown, otherwise the content goes to updateDocument and the dialog closes. Bottom
 * padding for the keyboard, plus a scroll after each layout change, keeps the focused field
 * visible.
 */
package de.zalrevan.pto.reminder

import android.os.Bundle
import android.text.InputFilter
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.EditText
import android.widget.TextView
import android.content.Intent

import androidx.appcompat.app.AppCompatDialogFragment
import androidx.core.os.BundleCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.isVisible
import androidx.core.widget.NestedScrollView
import androidx.core.widget.doAfterTextChanged
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch

import de.zalrevan.pto.R
import de.zalrevan.pto.page.EditPageFragment
import de.zalrevan.pto.page.content.EventContent
import de.zalrevan.pto.page.content.TextType
import de.zalrevan.pto.preferences.PtoPreferencesActivity
import de.zalrevan.pto.preferencesRepository

import java.time.LocalTime

class EventEditDialogFragment : AppCompatDialogFragment(R.layout.fragment_event_edit) {

    lateinit var eventTime: LocalTime
    lateinit var eventTitle: String
    lateinit var reminderTexts: List<String>
    /**
     * String resource ids, parallel to reminderTexts, or null where a spec is fine; every change
     * to one list changes the other so both keep the same size.
     */
    lateinit var reminderErrors: List<Int?>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Without the argument the dialog starts with the current time, one empty reminder and an
        // empty title.
        val content = arguments
            ?.let { BundleCompat.getParcelable(it, "event_edit_fragment.textType", TextType.Event::class.java) }
            ?.eventContent
            ?: EventContent(LocalTime.now(), listOf(""), "")

        // Saved state takes priority over the argument, so edits survive recreation.
        eventTime = savedInstanceState
            ?.let { BundleCompat.getSerializable(it, "event_edit_fragment.time", LocalTime::class.java) }
            ?: content.time
        eventTitle = savedInstanceState?.getString("event_edit_fragment.title") ?: content.title
        reminderTexts = savedInstanceState?.getStringArrayList("event_edit_fragment.reminders")
            ?: content.reminders
        // Errors are not saved, so after recreation every row starts with no error.
        reminderErrors = reminderTexts.map { null }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putSerializable("event_edit_fragment.time", eventTime)
        outState.putString("event_edit_fragment.title", eventTitle)
        // putStringArrayList needs an ArrayList, hence the copy of the read-only list.
        outState.putStringArrayList("event_edit_fragment.reminders", ArrayList(reminderTexts))
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The layout's root must be a NestedScrollView, or this cast throws.
        val eventEditScrollView = view as NestedScrollView

        val timeLabel = view.findViewById<TextView>(R.id.eventTimeLabel)
        val remindersDisabledGroup = view.findViewById<View>(R.id.remindersDisabledGroup)
        val remindersDisabledButton = view.findViewById<View>(R.id.remindersDisabledButton)
        val titleInput = view.findViewById<EditText>(R.id.titleInput)
        val reminderContainer = view.findViewById<ViewGroup>(R.id.reminderContainer)
        val addReminderButton = view.findViewById<View>(R.id.addReminderButton)
        val cancelButton = view.findViewById<View>(R.id.cancelButton)
        val okButton = view.findViewById<View>(R.id.okButton)

        remindersDisabledButton.setOnClickListener {
            val intent = Intent(requireContext(), PtoPreferencesActivity::class.java).apply {
                putExtra("pref_focus", "pref_reminders_enabled")
            }
            startActivity(intent)
        }

        // With decor fitting turned off, the dialog receives keyboard insets itself and handles
        // them in the listener below.
        WindowCompat.setDecorFitsSystemWindows(requireDialog().window!!, false)

        // keep window anchored at top
        requireDialog().window!!.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING)
        // Finds the focused view's bottom in scroll-content coordinates by adding each ancestor's
        // top up to the scroll view. It then scrolls so that bottom sits at the visible edge above
        // the bottom padding. Example: height 800, padding 300, bottom 600 gives overlap 100, so
        // the view scrolls to y=100. With no focus the value -1 gives a negative overlap and no
        // scroll.
        fun scrollToFocussedView() {
            @Suppress("CascadeIf")
            // The scroll view's own focus is no child to scroll to.
            val focussedBottom = eventEditScrollView.findFocus()?.takeIf { it !== eventEditScrollView }?.let { focus ->
                var focussedBottom = focus.bottom
                var parent = focus.parent as View
                while (parent != eventEditScrollView) {
                    focussedBottom += parent.top
                    parent = parent.parent as View
                }
                focussedBottom
            } ?: -1
            val bottomOverlap = focussedBottom - eventEditScrollView.height + eventEditScrollView.paddingBottom
            if (bottomOverlap >= 0) {
                eventEditScrollView.smoothScrollBy(0 - eventEditScrollView.scrollX, bottomOverlap - eventEditScrollView.scrollY)
            }
        }
        // Runs after every layout, including the one caused by the keyboard padding changing.
        eventEditScrollView.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ ->
            scrollToFocussedView()
        }

        ViewCompat.setOnApplyWindowInsetsListener(view) { v, insets ->
            val ime = insets.getInsets(WindowInsetsCompat.Type.ime())
            // The bottom padding equals the keyboard height, so the visible area shrinks above it;
            // the insets are returned unconsumed.
            v.setPadding(0, 0, 0, ime.bottom)
            insets
        }

        timeLabel.text = getString(
            R.string.reminder_edit_time_label,
            ReminderParser.formatReminder(EventContent(eventTime, emptyList(), ""), -1).first,
        )
        titleInput.setText(eventTitle)
        titleInput.doAfterTextChanged { text ->
            eventTitle = text.toString()
        }
        addReminderButton.setOnClickListener {
            // New rows start empty, and a null error is added so both lists stay the same length.
            reminderTexts = reminderTexts + ""
            reminderErrors = reminderErrors + null
            updateReminderSpecs(reminderContainer)
        }
        cancelButton.setOnClickListener {
            requireDialog().cancel()
        }
        okButton.setOnClickListener {
            // A bare flag stays as it is only in the first row, while in later rows "-0m" is put
            // in front of it. A spec with no sign gets "-" in front, so "10m" becomes "-10m".
            reminderTexts = reminderTexts.mapIndexed { index, s -> s.let {
                when {
                    it.matches(ReminderParser.FLAG_REGEX) -> if (index != 0) "-0m$it" else it
                    it.startsWith("-") || it.startsWith("+") -> it
                    else -> "-$it"
                }
            } }
            // Only the first row may be a bare flag; every other spec must match DURATION_REGEX
            // after normalisation.
            reminderErrors = reminderTexts.mapIndexed { index, s ->
                if ((index == 0 && s.matches(ReminderParser.FLAG_REGEX)) ||
                    s.matches(ReminderParser.DURATION_REGEX)) null
                else R.string.reminder_edit_spec_error_invalid
            }
            // Rebuilding the rows shows the normalised texts and the errors while the dialog stays
            // open.
            if (reminderErrors.any { it != null }) {
                updateReminderSpecs(reminderContainer)
                return@setOnClickListener
            }
            val content = EventContent(
                eventTime,
                reminderTexts,
                eventTitle.trim(),
            )
            (parentFragment as? EditPageFragment)?.let {
                // Passes along the original argument, or null when there was none; without an
                // EditPageFragment parent nothing is written.
                updateDocument(
                    it,
                    content,
                    arguments?.let { args ->
                        BundleCompat.getParcelable(args, "event_edit_fragment.textType", TextType::class.java)
                    },
                )
            }
            // The write runs in the parent's lifecycleScope, so it goes on after this dialog is
            // dismissed.
            requireDialog().dismiss()
        }

        updateReminderSpecs(reminderContainer)

        // The collection stops when the view is destroyed; the notice and its button are shown
        // only while reminders are disabled.
        viewLifecycleOwner.lifecycleScope.launch {
            requireContext().preferencesRepository.remindersEnabled.collect { remindersEnabled ->
                remindersDisabledGroup.isVisible = !remindersEnabled
                remindersDisabledButton.isEnabled = !remindersEnabled
            }
        }
    }

    /**
     * Each row's listeners keep the index they had when the row was inflated. This works because
     * rows are only added or removed at the end and every text is rebound by position. Deleting
     * row 1 of 3 therefore drops the last view and moves the texts up one row.
     */
    fun updateReminderSpecs(reminderContainer: ViewGroup) {
        val addReminderButton = requireView().findViewById<View>(R.id.addReminderButton)
        // The add button is hidden once there are five specs.
        addReminderButton.isVisible = reminderTexts.size < 5
        val differenceSize = reminderTexts.size - reminderContainer.childCount
        if (differenceSize > 0) {
            for (reminderSpecIndex in reminderContainer.childCount..<reminderTexts.size) {
                val reminderSpecRow = layoutInflater.inflate(R.layout.row_reminder_spec, reminderContainer, false)
                    .apply {
                        val reminderSpecInput = findViewById<EditText>(R.id.reminderSpecInput)
                        val cycleFlagButton = findViewById<View>(R.id.cycleFlagButton)
                        val deleteSpecButton = findViewById<View>(R.id.deleteSpecButton)

                        // reject edits that would not match the duration format
                        reminderSpecInput.filters = arrayOf(InputFilter { source, start, end, dest, dstart, dend ->
                            val newContent = StringBuilder().run {
                                append(dest, 0, dstart)
                                append(source, start, end)
                                append(dest, dend, dest.length)
                                toString()
                            }
                            if (!newContent.matches(REGEX_DURATION_INPUT_FILTER)) {
                                return@InputFilter dest.subSequence(dstart, dend)
                            }
                            return@InputFilter null
                        })
                        reminderSpecInput.doAfterTextChanged { text ->
                            reminderSpecInput.error = null
                            // Replaces the whole list with a copy that has this row's entry
                            // changed.
                            reminderTexts = reminderTexts.toMutableList()
                                .apply { set(reminderSpecIndex, text?.toString().orEmpty()) }
                        }

                        // Replaces the leading flag captured by FLAG_REGEX with the next one in
                        // the cycle - + -! -? +? +! -. The text "?" moves to "-?". When nothing
                        // matches, "+" is put at the start. The replacement goes through the input
                        // filter like any other edit.
                        cycleFlagButton.setOnClickListener {
                            reminderSpecInput.editableText.apply {
                                val flagMatch = ReminderParser.FLAG_REGEX.matchEntire(this)
                                val firstChar = flagMatch?.groupValues?.get(1) ?: ""
                                replace(0, firstChar.length, when (firstChar) {
                                    "-" -> "+"
                                    "+" -> "-!"
                                    "-!", "?" -> "-?"
                                    "-?" -> "+?"
                                    "+?" -> "+!"
                                    "+!" -> "-"
                                    else -> "+"
                                })
                            }
                        }
                        deleteSpecButton.setOnClickListener {
                            // After removing the entry, the rebuild removes the last row and
                            // rebinds the remaining texts.
                            reminderTexts = reminderTexts.toMutableList().apply { removeAt(reminderSpecIndex) }
                            reminderErrors = reminderErrors.toMutableList().apply { removeAt(reminderSpecIndex) }
                            updateReminderSpecs(reminderContainer)
                        }
                    }
                reminderContainer.addView(reminderSpecRow)
            }
        } else if (differenceSize < 0) {
            reminderContainer.removeViews(reminderTexts.size, -differenceSize)
        }
        reminderTexts.forEachIndexed { reminderSpecIndex, text ->
            val reminderSpecRow = reminderContainer.getChildAt(reminderSpecIndex)
            val reminderSpecInput = reminderSpecRow.findViewById<EditText>(R.id.reminderSpecInput)
            val deleteSpecButton = reminderSpecRow.findViewById<View>(R.id.deleteSpecButton)
            // setText fires doAfterTextChanged, which clears the error, so the error must be set
            // after it.
            reminderSpecInput.setText(text)
            reminderSpecInput.error = reminderErrors[reminderSpecIndex]?.let { getText(it) }
            // The delete button is hidden when only one spec is left, so there is always at least
            // one row.
            deleteSpecButton.isVisible = reminderTexts.size > 1
        }
    }

    private fun updateDocument(
        editPageFragment: EditPageFragment,
        content: EventContent,
        initialTextType: TextType?,
    ) {
        // The page text is changed in the parent's coroutine scope, with putEventContent given the
        // new content and the original text type.
        editPageFragment.lifecycleScope.launch {
            editPageFragment.modifyPageText { pageText ->
                pageText.putEventContent(content, initialTextType)
            }
        }
    }

    companion object {
        /**
         * Accepts partial input: an optional sign, then digits and the letters d, h, m, s, then at
         * most one trailing ? or !. For example "-1h30m!" passes and "1h!m" is rejected.
         */
        val REGEX_DURATION_INPUT_FILTER = Regex("^[+-]?[0-9dhms]*[?!]?$")
    }
}
