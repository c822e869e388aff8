/*
 * One callback class does four unrelated jobs, chosen by classId, each with its own captured pair.
 * It sets a text watcher's transaction tag from a boolean, launches and stores a retain job for an
 * instance record, saves a quick note and closes, or removes a posted callback from a handler.
 * Only the first branch reads the argument.
 */
package de.zalrevan.pto.page

import androidx.emoji2.text.MetadataRepo

import de.zalrevan.pto.PtoApplicationOnCreate81
import de.zalrevan.pto.files.PtoPageContentServiceProvider.InstanceRecord
import de.zalrevan.pto.quicknotes.QuickNoteActivity
import de.zalrevan.pto.quicknotes.QuickNoteEditText

import kotlinx.coroutines.launch
import kotlinx.coroutines.android.HandlerContext
import kotlinx.coroutines.android.`HandlerContext$$ExternalSyntheticLambda0`

/**
 * Dispatches on classId. Each branch casts primary and secondary, so a mismatched pair throws
 * ClassCastException.
 */
class CapturedPairCallback(
    private val primary: Any,
    private val classId: Int,
    private val secondary: Any
) : Function1<Any?, Unit> {
    override fun invoke(value: Any?) {
        when (classId) {
            0 -> {
                val watcher = primary as TextSnapshotWatcher
                val fragment = secondary as EditPageFragment
                // A new transaction tag is taken from the content service while a transaction is active.
                watcher.transactionTag = if (value as Boolean) {
                    val fileContentService = fragment.viewModel.fileContentService
                    // The tag is one above the last stored tag, e.g. last 7 gives 8, and is
                    // written back. -1 marks no transaction.
                    val tag = fileContentService.lastTransactionTag + 1
                    // Storing the tag back means the next true takes 9, so each transaction gets a
                    // tag of its own.
                    fileContentService.lastTransactionTag = tag
                    tag
                } else {
                    -1
                }
            }
            1 -> {
                val record = primary as InstanceRecord
                val repo = secondary as MetadataRepo
                // Overwrites any stored retainJob; the earlier job is not cancelled here.
                record.retainJob = record.recordScope.launch(block = PtoApplicationOnCreate81(repo, record, null, 4))
            }
            2 -> {
                val activity = primary as QuickNoteActivity
                val text = secondary as QuickNoteEditText
                // The callback argument is ignored; the note text is read from the edit text when
                // this runs.
                activity.viewModel.saveNoteAndClose(activity.getNoteText(text), false)
            }
            else -> {
                // Every id above 2 takes this branch.
                val context = primary as HandlerContext
                val callback = secondary as `HandlerContext$$ExternalSyntheticLambda0`
                // A posted callback that has not started yet will not run after removal.
                context.handler.removeCallbacks(callback)
            }
        }
    }
}
