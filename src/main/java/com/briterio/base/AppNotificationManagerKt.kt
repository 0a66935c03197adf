/*
 * Shared keys: channel ids used to create and post notifications, plus Intent extra names and
 * source values that tag a notification's tap intent. JvmName fixes the Java facade class name.
 */
@file:JvmName("AppNotificationManagerKt")

package com.briterio.base

const val CHANNEL_PUSHES = "push"

const val CHANNEL_REMINDERS = "reminders"

const val CHANNEL_MEDIA = "media"

/**
 * A push whose source equals this value is handled as a region notification.
 */
const val NOTIFICATION_SOURCE_REGION = "Notification.Source.Region"

const val NOTIFICATION_FROM_REGION = "Notification.From.Region"

const val NOTIFICATION_FROM_PUSH = "Notification.From.PushNotification"

const val NOTIFICATION_FROM_REMINDER = "Notification.From.Reminder"

const val NOTIFICATION_EXTRA_IS_ENTER_REGION = "Notification.Extra.IsEnterRegion"

const val NOTIFICATION_EXTRA_ID = "Notification.Extra.ID"

const val NOTIFICATION_EXTRA_NAME = "Notification.Extra.Name"

const val NOTIFICATION_EXTRA_TITLE = "Notification.Extra.Title"

const val NOTIFICATION_EXTRA_BODY = "Notification.Extra.Body"

const val NOTIFICATION_EXTRA_SOURCE = "Notification.Extra.Source"
