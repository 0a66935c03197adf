/*
 * Connects bookmarks to alarms. Each reminder is a stored row keyed by performance id, plus an
 * AlarmManager alarm whose PendingIntent starts ReminderService with type "show" and that id.
 * Creating and snoozing write the row and then set the alarm, while removing deletes the row and
 * cancels the alarm. pendingIntent builds an equal PendingIntent from the same id each time, which
 * lets set replace an earlier alarm and lets cancel find it.
 */
package com.briterio.performers.model.provider

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Build

import co.selrania.android.orm.base.BaseRepository

import com.briterio.base.model.api.Api
import com.briterio.base.model.provider.DBDataProvider
import com.briterio.base.model.provider.DataProviders
import com.briterio.performers.model.database.entity.Performance
import com.briterio.performers.model.database.entity.Reminder

/**
 * Keeps a reminder for each bookmarked performance of the current edition, with an alarm that
 * hands it to the ReminderService [LEAD_TIME] before the performance starts; the service shows it
 * through AppNotificationManager.showReminder and handles its Snooze and Dismiss actions.
 */
class ReminderDataProvider : DBDataProvider() {

    /**
     * Looked up on every access rather than held.
     */
    private val reminderRepository: BaseRepository<Reminder>
        get() = getRepository(Reminder::class.java)

    private val performanceRepository: BaseRepository<Performance>
        get() = getRepository(Performance::class.java)

    /** Creates (or moves) the reminder of a performance; none for one that has started. */
    fun createReminders(performanceId: Int) {
        // An id with no stored performance does nothing.
        val performance = performanceRepository.findById(performanceId.toString()) ?: return
        // Example: a 20:00 start gives 19:45.
        val time = performance.getStartMillis() - LEAD_TIME
        if (performance.getStartMillis() <= System.currentTimeMillis()) {
            removeReminders(performanceId)
            return
        }
        val reminder = Reminder().apply {
            id = performanceId
            performance_id = performanceId
            child_edition = Api.childEdition(context)
            // Never earlier than now: for a 20:00 start checked at 19:50, 19:45 becomes 19:50 and
            // the alarm fires at once.
            this.time = Math.max(time, System.currentTimeMillis())
        }
        // Writing under the same id and setting an equal PendingIntent replaces the old row and
        // alarm, which is how a changed start time moves the reminder.
        reminderRepository.addOrReplace(reminder)
        schedule(reminder)
    }

    fun removeReminders(performanceId: Int) {
        reminderRepository.deleteById(performanceId.toString())
        // cancel matches on request code and intent but not extras, so the PendingIntent built
        // here finds the alarm that schedule set.
        alarmManager.cancel(pendingIntent(performanceId, TYPE_SHOW))
    }

    /**
     * Brings the reminders in step with the stored performances and the current bookmarks: each
     * bookmarked performance gets its reminder at its (possibly moved) start time, and reminders
     * of performances no longer bookmarked or stored go.
     */
    fun syncRemindersWithData() {
        val bookmarked = DataProviders.from(context).get(FavoritesDataProvider::class.java).bookmarkedPerformanceIds
        val childEdition = Api.childEdition(context)
        for (reminder in reminderRepository.findAll()) {
            // Only reminders of the current child edition are checked; those of other child
            // editions stay untouched.
            if (reminder.child_edition == childEdition && !bookmarked.contains(reminder.getId())) {
                removeReminders(reminder.id)
            }
        }
        for (id in bookmarked.toList()) {
            // Ids that are not numbers are skipped, and a bookmarked id whose performance is not
            // found is left as it is.
            id.toIntOrNull()?.let { createReminders(it) }
        }
    }

    fun find(reminderId: Int): Reminder? = reminderRepository.findById(reminderId.toString())

    fun findPerformance(reminder: Reminder): Performance? = performanceRepository.findById(reminder.performance_id.toString())

    /** Shows the reminder again [SNOOZE_TIME] from now. */
    fun snooze(reminderId: Int) {
        val reminder = find(reminderId) ?: return
        // Example: snoozed at 20:00, the reminder shows again at 20:05.
        reminder.time = System.currentTimeMillis() + SNOOZE_TIME
        reminderRepository.addOrReplace(reminder)
        schedule(reminder)
    }

    /** The reminder has been shown and dealt with. */
    fun dismiss(reminderId: Int) {
        // Deletes only the row and leaves AlarmManager alone.
        reminderRepository.deleteById(reminderId.toString())
    }

    private val alarmManager: AlarmManager
        get() = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager

    private fun schedule(reminder: Reminder) {
        // RTC_WAKEUP counts in wall-clock millis and wakes the device; since API 19, set may
        // deliver somewhat late.
        alarmManager.set(AlarmManager.RTC_WAKEUP, reminder.time, pendingIntent(reminder.id, TYPE_SHOW))
    }

    private fun pendingIntent(reminderId: Int, type: String): PendingIntent {
        val intent = Intent().apply {
            // Targets the service by class name within this app's package.
            component = ComponentName(context.packageName, SERVICE)
            putExtra("type", type)
            putExtra("reminder_id", reminderId)
        }
        // Android 12 requires a stated mutability and FLAG_IMMUTABLE exists only from API 23,
        // hence the check; FLAG_UPDATE_CURRENT refreshes the extras of an existing match.
        val flags = PendingIntent.FLAG_UPDATE_CURRENT or if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) PendingIntent.FLAG_IMMUTABLE else 0
        // The request code is ten times the id, e.g. 420 for reminder 42, so each reminder has its
        // own PendingIntent.
        return PendingIntent.getService(context, reminderId * 10, intent, flags)
    }

    companion object {
        const val TYPE_SHOW = "show"
        /**
         * 15 minutes, 900 000 ms.
         */
        const val LEAD_TIME = 15 * 60 * 1000L
        /**
         * 5 minutes, 300 000 ms.
         */
        const val SNOOZE_TIME = 5 * 60 * 1000L

        /** The service that shows a reminder and handles its actions (ReminderService). */
        private const val SERVICE = "com.briterio.performers.model.service.ReminderService"
    }
}
