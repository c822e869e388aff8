/*
 * Exposes the dismissed reminder records as a flow and adds new ones, passing both straight
 * through to DismissedRemindersStore.
 */
package de.zalrevan.pto.reminder

import kotlinx.coroutines.flow.Flow

interface ReminderStateRepository {
    val dismissedReminders: Flow<Collection<DismissedRemindersStore.ReminderRecord>>
}

/** Keeps the reminders the user dismissed, so that they don't notify again. */
class DismissedRemindersRepository(private val store: DismissedRemindersStore) : ReminderStateRepository {
    override val dismissedReminders: Flow<Collection<DismissedRemindersStore.ReminderRecord>> = store.records

    suspend fun dismiss(reminder: ReminderParser.Reminder) {
        // A record keeps the target time, offset and flags; the title and page date are not
        // stored.
        store.add(DismissedRemindersStore.ReminderRecord(reminder.targetTime, reminder.reminderOffset, reminder.flags))
    }
}
