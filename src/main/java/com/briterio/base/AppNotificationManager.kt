/*
 * Posts the app's Android notifications: server or region pushes, and performance reminders with
 * snooze and dismiss buttons. It can also check whether pushes may be shown. Constructing the
 * class creates the three channels on Android O and later, so an instance must exist before
 * anything is posted to them. A push resolves its title and records analytics unless it came from
 * a region. It then picks a tap target from an item link, a JSON link or the app's launch intent,
 * tags it with extras, optionally downloads an image, and posts under a time-derived id. Reminders
 * post under the reminder's own id, with request codes derived from the performance id.
 */
package com.briterio.base

import android.annotation.SuppressLint
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.text.TextUtils
import androidx.annotation.RequiresApi
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import co.selrania.android.serviceprovider.core.ServiceProvider
import co.selrania.android.serviceprovider.core.logging.LoggingService
import com.briterio.base.analytics.Analytics
import com.briterio.base.model.api.Api
import com.briterio.base.tabs.MainActivity
import com.briterio.edition.model.database.entity.ItemLink
import com.briterio.performers.model.database.entity.Performance
import com.briterio.performers.model.database.entity.Reminder
import com.briterio.performers.model.service.ReminderService
import com.squareup.picasso.Picasso
import org.json.JSONObject
import java.util.Date

/**
 * The context is the only state; every string, resource, system service and pending intent is
 * taken from it.
 */
class AppNotificationManager {

    private val ctx: Context

    /**
     * NewApi is suppressed because the O-only channel setup is called only behind the SDK check
     * below.
     */
    @SuppressLint("NewApi")
    constructor(ctx: Context) {
        this.ctx = ctx

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createNotificationChannels()
        }
    }

    /**
     * Title and body may be null. Link and attachment are JSON objects read with the keys
     * uri/uri_type and type/url. Malformed JSON or a missing key throws JSONException out of this
     * method before anything is posted. Call it off the main thread when an image attachment is
     * possible, since the image fetch below blocks.
     */
    fun showPushNotification(
        id: String,
        pushTitle: String?,
        body: CharSequence?,
        link: String?,
        itemLink: ItemLink?,
        attachment: String?,
        source: String?,
        name: String? = null,
        isEnterRegion: Boolean = false,
    ) {
        // bail out if no title and body
        val title = if (TextUtils.isEmpty(pushTitle) && TextUtils.isEmpty(body)) {
            // This return exits the whole function, so a push with neither title nor body posts
            // nothing and is not tracked.
            return
        } else if (TextUtils.isEmpty(pushTitle)) {
            // For example, an empty title with body "Doors open" shows the application name as its
            // title.
            ctx.getString(R.string.applicationName)
        } else pushTitle

        // Region notifications are not counted as received pushes; a null source is reported as
        // "unknown".
        if (source != NOTIFICATION_SOURCE_REGION) {
            Analytics.getAnalytics().trackPushNotificationReceived(
                id = id,
                title = title ?: "",
                description = body?.toString() ?: "",
                source = source ?: "unknown"
            )
        }

        // create the notification intent
        val intent: Intent =
            when {
                // An item link wins over the link JSON even when both are given.
                itemLink != null -> itemLink.getIntent(ctx)

                // A "[]" payload counts as no link and falls through to the launch intent.
                !TextUtils.isEmpty(link) && link != "[]" -> {
                    val linkData = JSONObject(link!!)
                    val url = linkData.getString("uri")
                    val linkType = linkData.getString("uri_type")

                    when (linkType) {
                        "link" -> {
                            // An empty url or the literal string "null" yields null, and the elvis
                            // below then uses the app's launch intent instead. Any uri_type other
                            // than these two does the same.
                            if (!TextUtils.isEmpty(url) && !TextUtils.equals(url, "null")) {
                                // ACTION_VIEW hands the URL to whatever app resolves it, whereas
                                // internal_link below routes it into MainActivity.
                                Intent(Intent.ACTION_VIEW).apply {
                                    data = Uri.parse(url)
                                }
                            } else null
                        }

                        "internal_link" -> {
                            if (!TextUtils.isEmpty(url) && !TextUtils.equals(url, "null")) {
                                Intent(ctx, MainActivity::class.java).apply {
                                    data = Uri.parse(url)
                                }
                            } else null
                        }

                        else -> null
                    }
                }

                else -> null
            } ?: ctx.packageManager.getLaunchIntentForPackage(ctx.packageName)!!

        // extras
        intent.putExtra(NOTIFICATION_FROM_PUSH, source != NOTIFICATION_SOURCE_REGION)
        // The two origin flags are always opposite: exactly one of push and region is true.
        intent.putExtra(NOTIFICATION_FROM_REGION, source == NOTIFICATION_SOURCE_REGION)
        if (source == NOTIFICATION_SOURCE_REGION) {
            // The enter/exit flag is only added for region notifications, so readers of other
            // pushes will not find it.
            intent.putExtra(NOTIFICATION_EXTRA_IS_ENTER_REGION, isEnterRegion)
        }
        intent.putExtra(NOTIFICATION_EXTRA_ID, id)
        // Name may be null, and body is stored as a CharSequence extra rather than a String.
        intent.putExtra(NOTIFICATION_EXTRA_NAME, name)
        intent.putExtra(NOTIFICATION_EXTRA_TITLE, title)
        intent.putExtra(NOTIFICATION_EXTRA_BODY, body)
        intent.putExtra(NOTIFICATION_EXTRA_SOURCE, source)

        // create intent
        val pendingFlags = PendingIntent.FLAG_UPDATE_CURRENT or if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) PendingIntent.FLAG_IMMUTABLE else 0
        // FLAG_UPDATE_CURRENT rewrites extras only when the request code also matches. toInt keeps
        // the low 32 bits of the millisecond time, so codes repeat every 2^32 ms (about 49.7
        // days).
        val pendingIntent = intent.let {
            // Extras are not part of intent matching, so each push takes its own request code (its
            // time): an older notification with an equal intent keeps its own push's extras.
            PendingIntent.getActivity(ctx, Date().time.toInt(), it, pendingFlags)
        }

        // create notification
        val color = ctx.resources.getColor(R.color.main_brand_color)
        // Stays null unless an image downloads; the builder then falls back to the launcher icon.
        var largeIcon: Bitmap? = null
        var style: NotificationCompat.Style = NotificationCompat.BigTextStyle()
            .bigText(body)
            .setBigContentTitle(title)

        // Attachments whose type is not "image", or whose url is empty, leave the text style
        // untouched.
        if (!TextUtils.isEmpty(attachment)) {
            JSONObject(attachment!!).let { attachment ->
                val type = attachment.getString("type")
                val url = attachment.getString("url")

                if (type == "image" && !TextUtils.isEmpty(url)) {
                    // download & create image -----
                    // A failed download (network error, bad URL) leaves the push its text style and the app icon.
                    largeIcon = try {
                        // This synchronous fetch blocks the calling thread. Picasso refuses it on
                        // the main thread, and that exception is also swallowed by the catch
                        // below.
                        Picasso
                            .get()
                            .load(url)
                            .get()
                    } catch (e: Exception) {
                        // return@let leaves only the let block, so the push is still posted
                        // without the picture.
                        return@let
                    }

                    // The picture becomes the expanded view. bigLargeIcon(null) hides the large
                    // icon there so the image is not shown twice, while the collapsed view keeps
                    // it as a thumbnail.
                    style = NotificationCompat.BigPictureStyle()
                        .bigPicture(largeIcon)
                        .bigLargeIcon(null)
                }
            }
        }

        // Pushes and region notifications share one channel and one group key. On O and later,
        // lights and alerting come from the channel, so setLights (500 ms on, 1500 ms off) only
        // matters on older versions.
        val notificationBuilder = NotificationCompat
            .Builder(ctx, CHANNEL_PUSHES)
            .setContentTitle(title)
            .setContentText(body)
            .setTicker(body)
            .setSmallIcon(R.drawable.ico_stat_notify)
            .setLargeIcon(largeIcon ?: BitmapFactory.decodeResource(ctx.resources, R.mipmap.ic_launcher))
            .setColor(color)
            .setLights(color, 500, 1500)
            .setStyle(style)
            .setGroup("notifications")
        if (pendingIntent != null) {
            notificationBuilder.setContentIntent(pendingIntent)
        }

        // The id comes from the last five digits of epoch millis: 1700000012345 gives "12345" and
        // then 12345, and leading zeros drop, so "00042" becomes 42. Ids stay in 0..99999 and
        // repeat every 100 seconds, so a push posted a multiple of 100000 ms after another
        // replaces it.
        val now = Date().time.toString()
        val lessDigitsNow = now.substring(now.length - 5)
        val shortNotificationId = Integer.valueOf(lessDigitsNow)

        val managerCompat = NotificationManagerCompat.from(ctx)
        // Auto-cancel removes the notification once the user taps it.
        val notification = notificationBuilder.build().apply {
            flags = flags or Notification.FLAG_AUTO_CANCEL
        }
        managerCompat.notify(shortNotificationId, notification)
    }

    /**
     * Uses the shared channel-id constants, which push and reminder posting also use.
     */
    @RequiresApi(Build.VERSION_CODES.O)
    private fun createNotificationChannels() {
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O) {
            return
        }

        val notificationManager = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // Creating a channel whose id already exists does not override settings the user has
        // changed, so these values mainly take effect on first creation.
        listOf(
            NotificationChannel(CHANNEL_PUSHES, ctx.getString(R.string.notification_push_channel_name), NotificationManager.IMPORTANCE_HIGH).apply {
                enableVibration(true)
            },
            NotificationChannel(CHANNEL_REMINDERS, ctx.getString(R.string.notification_reminder_channel_name), NotificationManager.IMPORTANCE_HIGH).apply {
                enableVibration(true)
                // Reminders are the only channel that asks to bypass Do Not Disturb.
                setBypassDnd(true)
            },
            NotificationChannel(CHANNEL_MEDIA, ctx.getString(R.string.notification_media_channel_name), NotificationManager.IMPORTANCE_LOW).apply {
                // Low importance and no vibration, unlike the other two channels.
                enableVibration(false)
            },
        ).run { notificationManager.createNotificationChannels(this) }
    }

    /**
     * Show the notification for a reminder
     *
     * @param reminder the reminder to display
     * @param performance the performance linked to the reminder
     * @param largeIcon the large image to display ; use null if you don't have it
     */
    fun showReminder(reminder: Reminder, performance: Performance, largeIcon: Bitmap?) {
        ServiceProvider.get(LoggingService::class.java).log(this, "Building notification for performance ${performance.id} with reminder ${reminder.id}")

        // Tapping opens the artist page only when the reminder belongs to the current child
        // edition. Otherwise the content intent is null and tapping has no target.
        val intent: PendingIntent? = when (reminder.child_edition == Api.childEdition(ctx)) {
            true -> {
                val app = CoreApp.from(ctx)
                // For example, artist 7 with performance 42 gives path artists/7 with
                // tracking=notification and tracking.id=42.
                val uri = CoreApp.from(ctx).uriBuilder
                    .setPath("artists/${performance.artist_id}")
                    .setParam("tracking", "notification")
                    .setParam("tracking.id", performance.id.toString())
                    .build()
                val intent = app.getIntent(ctx, uri)
                val flags = PendingIntent.FLAG_UPDATE_CURRENT or if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) PendingIntent.FLAG_IMMUTABLE else 0
                // Request codes are performance.id*10 plus 0 for tap, 1 for snooze and 2 for
                // dismiss, so performance 42 uses 420, 421 and 422. Extras do not count in intent
                // matching. Without separate codes, the snooze and dismiss intents, which share a
                // component, would collapse into one pending intent whose extras were the last
                // ones FLAG_UPDATE_CURRENT wrote.
                PendingIntent.getActivity(ctx, performance.id * 10, intent, flags)
            }

            false -> null
        }

        // snooze of the notification
        val snoozeIntent = Intent().apply {
            setClass(ctx, ReminderService::class.java)
            // Snooze and dismiss differ only in this type extra; reminder_id is the same on both.
            putExtra("type", "snooze")
            putExtra("reminder_id", reminder.id)
        }
        // Both action intents share these flags: mutable on Android S and later, whereas the tap
        // intent above is immutable from M.
        val flags = PendingIntent.FLAG_UPDATE_CURRENT or if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0
        val snoozePendingIntent = PendingIntent.getService(ctx, performance.id * 10 + 1, snoozeIntent, flags)

        // dismiss notification
        val dismissIntent = Intent().apply {
            setClass(ctx, ReminderService::class.java)
            putExtra("type", "dismiss")
            putExtra("reminder_id", reminder.id)
        }
        val dismissPendingIntent = PendingIntent.getService(ctx, performance.id * 10 + 2, dismissIntent, flags)

        // texts
        val title = ctx.getString(R.string.applicationName)
        // The placeholders {artist_name} and {stage_name} are replaced literally, and a missing
        // artist or stage inserts an empty string. For example, "{artist_name} on {stage_name}"
        // with no stage gives "Band on ".
        val bodyTemplate = ctx.getString(R.string.notification_reminder_notification_body_onstage)

        val artistTxtToDisplay = bodyTemplate
            .replace("{artist_name}", performance.artist?.get()?.name ?: "")
            .replace("{stage_name}", performance.stage?.get()?.name ?: "")

        // create notification
        val bigIcon = largeIcon ?: BitmapFactory.decodeResource(ctx.resources, R.mipmap.ic_launcher)
        val color = ctx.resources.getColor(R.color.main_brand_color)
        val style = NotificationCompat.BigTextStyle()
            .bigText(artistTxtToDisplay)
            .setBigContentTitle(title)
        // Wear devices get the same large image, or the launcher icon, as their background.
        val extender = NotificationCompat.WearableExtender()
            .setBackground(bigIcon)

        // Priority, category and sound defaults govern devices before Android O; on O and later
        // the reminders channel's importance applies.
        val notificationBuilder = NotificationCompat
            .Builder(ctx, CHANNEL_REMINDERS)
            .setContentTitle(title)
            .setContentText(artistTxtToDisplay)
            .setTicker(artistTxtToDisplay)
            .setSmallIcon(R.drawable.ico_stat_notify)
            .setLargeIcon(bigIcon)
            .setColor(color)
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setCategory(NotificationCompat.CATEGORY_ALARM)
            .setLights(color, 1000, 2000)
            .addAction(R.drawable.ic_snooze, ctx.getString(R.string.reminder_btn_snooze), snoozePendingIntent)
            .addAction(R.drawable.ic_dismiss, ctx.getString(R.string.general_alert_btn_dismiss), dismissPendingIntent)
            .setStyle(style)
            .setContentIntent(intent)
            .setDefaults(Notification.DEFAULT_SOUND)
            .extend(extender)

        val managerCompat = NotificationManagerCompat.from(ctx)
        val notif = notificationBuilder.build().apply {
            this.flags = this.flags or Notification.FLAG_AUTO_CANCEL
        }
        // The reminder id doubles as the notification id, so showing the same reminder again
        // replaces its earlier notification instead of stacking.
        managerCompat.notify(reminder.id, notif)
    }

    /**
     * On O and later, pushes are allowed unless the app's notifications are off or the push
     * channel's importance is NONE; a channel not yet created counts as allowed. Before O, only
     * the app-wide switch is checked.
     */
    fun arePushNotificationsAllowed(): Boolean {
        val notificationManager = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        } else {
            null
        }

        return when (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            true -> {
                // Non-null here because it was assigned under the same SDK check.
                when (notificationManager!!.areNotificationsEnabled()) {
                    false -> false
                    true -> {
                        val channel = notificationManager.getNotificationChannel(CHANNEL_PUSHES)
                        when (channel?.importance == NotificationManager.IMPORTANCE_NONE) {
                            true -> false
                            false -> true
                        }
                    }
                }
            }

            false -> {
                NotificationManagerCompat.from(ctx).areNotificationsEnabled()
            }
        }
    }

    /**
     * JvmStatic exposes the helper to Java as a static method of AppNotificationManager.
     */
    companion object {

        /**
         * Returns the topic as-is; no alignment is applied.
         */
        @JvmStatic
        fun alignTopicForHost(topic: String): String = topic
    }
}
