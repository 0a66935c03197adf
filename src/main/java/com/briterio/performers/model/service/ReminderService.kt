/*
 * Started once per intent, it does all its work through ReminderDataProvider within onStartCommand
 * on the main thread, then stops.
 */
package com.briterio.performers.model.service

import android.app.Service
import android.content.Intent
import android.os.IBinder

import androidx.core.app.NotificationManagerCompat

import com.briterio.base.AppNotificationManager
import com.briterio.base.model.provider.DataProviders
import com.briterio.performers.model.provider.ReminderDataProvider

/**
 * Shows a performance reminder when its alarm goes off (type "show"), and handles the Snooze and
 * Dismiss actions of its notification (types "snooze" and "dismiss"), by extra "reminder_id".
 */
class ReminderService : Service() {

    /**
     * Only ever started, never bound.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A missing intent or extra gives -1.
        val reminderId = intent?.getIntExtra("reminder_id", -1) ?: -1
        val reminders = DataProviders.from(this).get(ReminderDataProvider::class.java)
        when (intent?.getStringExtra("type")) {
            // Shows nothing when the reminder or its performance is no longer stored.
            ReminderDataProvider.TYPE_SHOW -> reminders.find(reminderId)?.let { reminder ->
                reminders.findPerformance(reminder)?.let { AppNotificationManager(this).showReminder(reminder, it, null) }
            }
            "snooze" -> {
                // Removes the notification whose id is the reminder id, before the reminder is
                // rescheduled or deleted.
                NotificationManagerCompat.from(this).cancel(reminderId)
                reminders.snooze(reminderId)
            }
            "dismiss" -> {
                NotificationManagerCompat.from(this).cancel(reminderId)
                reminders.dismiss(reminderId)
            }
        }
        // Stops only if no later start has arrived; START_NOT_STICKY keeps a killed service from
        // being restarted without an intent.
        stopSelf(startId)
        return START_NOT_STICKY
    }
}
