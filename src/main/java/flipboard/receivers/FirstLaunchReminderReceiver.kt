/*
 * Posts a one-time notification that opens the app's launch intent, but only while
 * FlipboardManager still reports a first launch. schedule sets an alarm one day ahead that
 * delivers a broadcast back to this receiver. cancel removes that alarm, and dismiss removes a
 * notification already posted. schedule and cancel build the alarm's PendingIntent the same way,
 * so each matches the other's. onReceive sets up the core, checks the first-launch state, creates
 * the channel and then posts.
 */
package flipboard.receivers

import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import flipboard.app.CoreInitializer
import flipboard.app.R
import flipboard.service.FlipboardManager
import flipboard.util.LaunchIntent
import intents.PendingIntentFlags
import java.util.concurrent.TimeUnit

/**
 * Reminds a user who left onboarding unfinished: the first-launch cover schedules it when it goes
 * away, and a day later, if onboarding is still pending, a notification leads back to the cover.
 */
class FirstLaunchReminderReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // The alarm may start the process just for this broadcast, so core setup runs before
        // FlipboardManager is used.
        CoreInitializer.initialize(context)
        // If onboarding finished before the alarm fired, nothing is shown.
        if (!FlipboardManager.instance.isFirstLaunch()) return
        // From API 26, a notification posted to a channel that does not exist is not shown, so the
        // channel is made first.
        createChannel(context)
        // The extras mark the launch as coming from the reminder.
        val openIntent = LaunchIntent.create(context)
            .putExtra("extra_from_reminder_notification", true)
            .putExtra("flipboard_nav_from", "firstlaunch_reminder")
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // It uses the same request code as the alarm, but activity and broadcast PendingIntents
        // are kept apart, so neither replaces the other.
        val contentIntent = PendingIntent.getActivity(context, REQUEST_CODE, openIntent,
            PendingIntentFlags.withMutability(PendingIntent.FLAG_UPDATE_CURRENT, false))
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(context.applicationInfo.icon.takeIf { it != 0 } ?: android.R.drawable.stat_notify_more)
            .setContentTitle(context.getString(R.string.first_launch_reminder_title))
            .setContentText(context.getString(R.string.first_launch_reminder_text))
            .setContentIntent(contentIntent)
            .setAutoCancel(true)
            .build()
        // A fixed id means a second delivery replaces the first notification, and dismiss can find
        // it.
        NotificationManagerCompat.from(context).notify(NOTIFICATION_ID, notification)
    }

    companion object {
        private const val CHANNEL_ID = "first_launch_reminder"
        private const val NOTIFICATION_ID = 0x4652
        private const val REQUEST_CODE = 0x4653
        /**
         * One day, or 86,400,000 ms.
         */
        private val REMINDER_DELAY_MS = TimeUnit.DAYS.toMillis(1)

        /**
         * The request code and intent are the same on every call, so each call yields a matching
         * PendingIntent, which FLAG_UPDATE_CURRENT reuses.
         */
        private fun alarmIntent(context: Context): PendingIntent =
            PendingIntent.getBroadcast(context, REQUEST_CODE, Intent(context, FirstLaunchReminderReceiver::class.java),
                PendingIntentFlags.withMutability(PendingIntent.FLAG_UPDATE_CURRENT, false))

        /** Sets the reminder alarm, replacing an earlier one. */
        @JvmStatic
        fun schedule(context: Context) {
            val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            // RTC counts wall-clock time and does not wake the device. On newer Android, set is
            // inexact, so the reminder can arrive later than a day. Setting it again with the
            // matching PendingIntent replaces the earlier alarm.
            alarmManager.set(AlarmManager.RTC, System.currentTimeMillis() + REMINDER_DELAY_MS, alarmIntent(context))
        }

        /** Cancels a pending reminder alarm. */
        @JvmStatic
        fun cancel(context: Context) {
            val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            alarmManager.cancel(alarmIntent(context))
        }

        /** Removes the reminder notification if it is showing. */
        @JvmStatic
        fun dismiss() {
            // Uses the app context because the caller passes no context.
            NotificationManagerCompat.from(FlipboardManager.instance.appContext).cancel(NOTIFICATION_ID)
        }

        private fun createChannel(context: Context) {
            // Notification channels exist only from API 26.
            if (Build.VERSION.SDK_INT < 26) return
            val manager = context.getSystemService(NotificationManager::class.java) ?: return
            val channel = NotificationChannel(CHANNEL_ID, context.getString(R.string.first_launch_reminder_channel),
                NotificationManager.IMPORTANCE_DEFAULT)
            // Creating a channel whose id already exists leaves a single channel, so repeating
            // this on each broadcast does not add more.
            manager.createNotificationChannel(channel)
        }
    }
}
