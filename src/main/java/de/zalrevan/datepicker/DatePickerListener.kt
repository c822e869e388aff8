package de.zalrevan.datepicker

/** Marks the dialog that a [DatePickerView] reports its selection to. */
interface DatePickerListener
