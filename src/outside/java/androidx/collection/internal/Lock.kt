/*
 * Deletes text around a collapsed cursor in an Editable, but only when the range touches a
 * TypefaceEmojiSpan, and then widens the range so every such span goes whole. The range comes
 * either from raw UTF-16 counts or from two helpers that walk whole code points back and forward,
 * returning -1 when they meet an unpaired surrogate. The main function builds the range, widens it
 * to span bounds, clamps it, then deletes inside a batch edit. Lock is an open class whose menu
 * and scroll callbacks do nothing, plus a lookup of package signatures.
 */
package androidx.collection.internal

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.text.Editable
import android.text.Selection
import android.text.SpannableString
import android.text.TextUtils

import androidx.appcompat.view.menu.MenuBuilder
import androidx.appcompat.view.menu.MenuPresenter
import androidx.core.app.NotificationCompat
import androidx.core.view.ScrollFeedbackProviderCompat.ScrollFeedbackProviderImpl
import androidx.emoji2.text.TypefaceEmojiSpan
import androidx.emoji2.viewsintegration.EmojiInputConnection
import androidx.lifecycle.viewmodel.CreationExtras
import androidx.preference.EditTextPreference
import androidx.preference.ListPreference
import androidx.preference.Preference

import de.zalrevan.pto.MainActivity
import de.zalrevan.pto.R
import de.zalrevan.pto.page.content.EventContent
import de.zalrevan.pto.page.content.TextType
import de.zalrevan.pto.preferences.PtoPreferencesActivity
import de.zalrevan.pto.reminder.ReminderParser

import java.time.LocalDate
import java.time.LocalTime
import java.time.format.DateTimeParseException

import kotlin.math.max
import kotlin.math.min
import kotlin.ranges.IntRange
import kotlin.text.MatchResult
import kotlin.time.Duration.Companion.seconds

/**
 * onOpenSubMenu returns false and the other menu and scroll callbacks have empty bodies, so none
 * of them act on input.
 */
open class Lock(val classId: Int) : MenuPresenter.Callback, ScrollFeedbackProviderImpl, CreationExtras.Key<Any>, Preference.SummaryProvider<Preference> {

    override fun onCloseMenu(menu: MenuBuilder, allMenusAreClosing: Boolean) {}

    override fun onOpenSubMenu(subMenu: MenuBuilder): Boolean { return false }

    /**
     * Asks the PackageManager with GET_SIGNATURES and returns the signatures array; an unknown
     * package name throws NameNotFoundException.
     */
    @Throws(PackageManager.NameNotFoundException::class)
    fun getSigningSignatures(manager: PackageManager, packageName: String): Array<Signature>? {
        val packageInfo = manager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES)
        return packageInfo.signatures
    }

    override fun onScrollLimit(axis: Int, direction: Int, sourceType: Int, isLimit: Boolean) {}

    override fun onScrollProgress(axis: Int, deltaX: Int, deltaY: Int, sourceType: Int) {}

    /**
     * Returns false for every text passed in.
     */
    fun isPrecomputedText(text: CharSequence):Boolean {
        return false
    }

    /**
     * These lateinit fields throw if read before they are assigned.
     */
    companion object {
        lateinit var sSimpleSummaryProvider: Lock
        lateinit var DEFAULT: Lock
        lateinit var sSimpleSummaryProvider1: Lock
    }
}


// Validates arguments and tries to delete surrounding text around emojis
// Returns true if text is deleted
fun handleDeleteSurroundingText(self: EmojiInputConnection, editable: Editable?, beforeLength: Int, afterLength: Int, inCodePoints: Boolean): Boolean {
    if (editable == null) {
        return false
    } else if (beforeLength < 0 || afterLength < 0) {
        return false
    }
    val selectionStart = Selection.getSelectionStart(editable)
    val selectionEnd = Selection.getSelectionEnd(editable)
    // -1 means the editable has no selection, so there is no cursor to delete around.
    if (selectionStart == -1 || selectionEnd == -1) {
        return false
    }
    var deleteStart: Int
    var deleteEnd: Int
    // Only a collapsed cursor is handled; a selected range returns false and deletes nothing.
    if (selectionStart != selectionEnd) {
        return false
    } else {
        if (inCodePoints) {
            // Example: in "ab😀c" with the cursor at 4 and beforeLength 1, the helper steps over
            // the low and then the high surrogate and returns 2, so the whole emoji is covered.
            deleteStart = codePointBeforeLocked(editable, selectionStart, max(beforeLength, 0))
            deleteEnd = codePointAfterLocked(editable, selectionEnd, max(afterLength, 0))
            if (deleteStart == -1 || deleteEnd == -1) {
                return false
            }
        } else {
            // UTF-16 counts, clamped to the text, so cursor 1 with beforeLength 5 gives a start of
            // 0.
            deleteStart = max(selectionStart - beforeLength, 0)
            deleteEnd = min(selectionEnd + afterLength, editable.length)
        }
    }

    // Text is deleted only when the range overlaps an emoji span; with none, the function returns
    // false and the editable is unchanged.
    val spans: Array<out TypefaceEmojiSpan>? = editable.getSpans(deleteStart, deleteEnd, TypefaceEmojiSpan::class.java)
    spans?.let { if (it.isNotEmpty()) {
        for (i in it.indices) {
            val start = editable.getSpanStart(it[i])
            val end = editable.getSpanEnd(it[i])
            // Widens the range to each span's full bounds, so a range of 3..4 against a span at
            // 2..4 becomes 2..4 and no half emoji is left.
            deleteStart = min(start, deleteStart)
            deleteEnd = max(end, deleteEnd)
        }
        deleteStart = max(deleteStart, 0)
        deleteEnd = min(deleteEnd, editable.length)
        // The delete is wrapped in beginBatchEdit and endBatchEdit on the connection, so it is
        // grouped as one batch edit.
        self.beginBatchEdit()
        editable.delete(deleteStart, deleteEnd)
        self.endBatchEdit()
        return true
    } }
    return false
}

// Index reached by stepping the given number of code points back from start, -1 on a broken surrogate pair
private fun codePointBeforeLocked(text: CharSequence, start: Int, numCodePoints: Int): Int {
    var index = start
    var remaining = numCodePoints
    // A start outside 0..length or a negative count gives -1.
    if (index < 0 || text.length < index || remaining < 0) {
        return -1
    }
    var waitingHighSurrogate = false
    while (true) {
        if (remaining == 0) {
            return index
        }
        index--
        if (index < 0) {
            // The start of the text was reached before the count ran out: returns 0, or -1 if a
            // low surrogate is still waiting for its high half.
            return if (waitingHighSurrogate) -1 else 0
        }
        val c = text[index]
        // A low surrogate was just passed, so this char must be its high half; the pair counts as
        // one code point.
        if (waitingHighSurrogate) {
            if (!Character.isHighSurrogate(c)) {
                return -1
            }
            remaining--
            waitingHighSurrogate = false
        } else if (!Character.isSurrogate(c)) {
            remaining--
        } else if (Character.isHighSurrogate(c)) {
            return -1
        } else {
            waitingHighSurrogate = true
        }
    }
}

// Index reached by stepping the given number of code points forward from start, -1 on a broken surrogate pair
private fun codePointAfterLocked(text: CharSequence, start: Int, numCodePoints: Int): Int {
    var index = start
    var remaining = numCodePoints
    val length = text.length
    if (index < 0 || length < index || remaining < 0) {
        return -1
    }
    var waitingLowSurrogate = false
    while (true) {
        if (remaining == 0) {
            return index
        }
        if (index >= length) {
            // The end was reached before the count ran out: returns length, or -1 if a trailing
            // high surrogate has no low half.
            return if (waitingLowSurrogate) -1 else length
        }
        val c = text[index]
        if (waitingLowSurrogate) {
            if (!Character.isLowSurrogate(c)) {
                return -1
            }
            remaining--
            index++
            waitingLowSurrogate = false
        } else if (!Character.isSurrogate(c)) {
            remaining--
            index++
        } else if (Character.isLowSurrogate(c)) {
            return -1
        } else {
            // A high surrogate is stepped over, and the next char must be its low half before the
            // code point is counted.
            index++
            waitingLowSurrogate = true
        }
    }
}
