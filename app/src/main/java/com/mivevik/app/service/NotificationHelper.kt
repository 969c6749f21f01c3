/*
 * Builds and posts the high-priority notification for an incoming clip. showClipNotification first
 * makes sure the channel exists, then derives one notification id from the clip id and reuses it
 * as the request code for its PendingIntents. Decrypted, non-blank text is shown in full with a
 * Copy action handled by CopyActionReceiver, plus an Open Link action when a URL is found.
 * Otherwise a masked placeholder is shown. In both cases, tapping opens MainActivity with the clip
 * id.
 */
package com.mivevik.app.service

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.mivevik.app.R
import com.mivevik.app.ui.main.MainActivity

object NotificationHelper {
    const val CHANNEL_ID = "sync_clipboard_channel"
    const val EXTRA_TEXT = "com.mivevik.app.EXTRA_TEXT"
    const val EXTRA_NOTIFICATION_ID = "com.mivevik.app.EXTRA_NOTIFICATION_ID"

    /**
     * Create or ensure notification channel exists
     */
    fun createNotificationChannel(context: Context) {
        val name = context.getString(R.string.notification_channel_name)
        val descriptionText = context.getString(R.string.notification_channel_desc)
        // High importance lets the notification appear as a heads-up banner on Android 8 and
        // later.
        val importance = NotificationManager.IMPORTANCE_HIGH
        val channel = NotificationChannel(CHANNEL_ID, name, importance).apply {
            description = descriptionText
            enableLights(true)
            enableVibration(true)
            // Timings are in milliseconds: wait 0, vibrate 250, pause 100, vibrate 250.
            vibrationPattern = longArrayOf(0, 250, 100, 250)
            setShowBadge(true)
            lockscreenVisibility = NotificationCompat.VISIBILITY_PUBLIC
        }

        val notificationManager: NotificationManager =
            context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Creating a channel that already exists changes at most its name and description, so
        // calling this before every notification keeps the user's channel settings.
        notificationManager.createNotificationChannel(channel)
    }

    /**
     * Display notification. If text is not decrypted or blank, show a placeholder instead.
     */
    fun showClipNotification(
        context: Context,
        clipId: String,
        senderDeviceName: String,
        text: String,
        isDecrypted: Boolean
    ) {
        // The channel is ensured before posting, since on Android 8 and later a notification on a
        // missing channel is not shown.
        createNotificationChannel(context)

        // Use hash code as notification id, current time as fallback
        val notificationId = if (clipId.isNotBlank()) clipId.hashCode() else (System.currentTimeMillis().toInt())

        // 1. Main tap intent
        val intent = Intent(context, MainActivity::class.java).apply {
            // CLEAR_TOP with SINGLE_TOP brings an existing MainActivity forward with the new
            // intent instead of stacking another copy.
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            putExtra("clipId", clipId)
        }
        // Using notificationId as the request code keeps PendingIntents for different clips
        // distinct. UPDATE_CURRENT refreshes the extras when the same clip id is posted again.
        val pendingIntent = PendingIntent.getActivity(
            context,
            notificationId,
            intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        // PRIORITY_MAX and DEFAULT_ALL mirror the channel settings for devices below Android 8,
        // where priority and defaults come from the notification itself. Auto cancel removes the
        // notification after a tap.
        val builder = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification)
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setDefaults(NotificationCompat.DEFAULT_ALL)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)

        // Both conditions must hold. For example, decrypted but blank text still takes the masked
        // branch.
        if (isDecrypted && text.isNotBlank()) {
            builder.setContentTitle("📋 From $senderDeviceName")
                   .setContentText(text)
                   .setStyle(NotificationCompat.BigTextStyle().bigText(text))

            // 2. COPY TO CLIPBOARD Action
            val copyIntent = Intent(context, CopyActionReceiver::class.java).apply {
                putExtra(EXTRA_TEXT, text)
                putExtra(EXTRA_NOTIFICATION_ID, notificationId)
            }
            // This broadcast PendingIntent shares request code notificationId with the tap intent
            // without clashing, because a broadcast and an activity PendingIntent are kept apart
            // by type.
            val copyPendingIntent = PendingIntent.getBroadcast(
                context,
                notificationId,
                copyIntent,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )
            val copyAction = NotificationCompat.Action.Builder(
                R.drawable.ic_action_copy,
                "Copy",
                copyPendingIntent
            ).build()
            builder.addAction(copyAction)

            // 3. OPEN LINK Action (only if the text contains a URL)
            val urlMatch = URL_REGEX.find(text)
            if (urlMatch != null) {
                val url = urlMatch.value
                val openUrlIntent = Intent(Intent.ACTION_VIEW, Uri.parse(url)).apply {
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK
                }
                // Request code notificationId + 1 sets this activity PendingIntent apart from the
                // tap intent, which already uses notificationId.
                val openUrlPendingIntent = PendingIntent.getActivity(
                    context,
                    notificationId + 1,
                    openUrlIntent,
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
                )
                val openAction = NotificationCompat.Action.Builder(
                    R.drawable.ic_action_open_link,
                    "Open Link",
                    openUrlPendingIntent
                ).build()
                builder.addAction(openAction)
            }
        } else {
            // Masked placeholder
            builder.setContentTitle("🔒 Secure Clip from $senderDeviceName")
                   .setContentText("******** (Tap to open app and decrypt)")
                   .setStyle(NotificationCompat.BigTextStyle().bigText("******** (Tap to open app and decrypt)"))
        }

        // Show the notification
        try {
            val notificationManager = NotificationManagerCompat.from(context)
            // Posting with the same id replaces an earlier notification for the same clip.
            notificationManager.notify(notificationId, builder.build())
            Log.d("NotificationHelper", "Đã hiển thị thông báo id=$notificationId: isDecrypted=$isDecrypted")
        } catch (e: SecurityException) {
            // Failures are only logged and never reach the caller, so a missing permission leaves
            // no notification and no error.
            Log.e("NotificationHelper", "Thiếu quyền POST_NOTIFICATIONS trên Android 13+", e)
        } catch (e: Exception) {
            Log.e("NotificationHelper", "Lỗi hiển thị notification", e)
        }
    }

    /**
     * Matches an http or https scheme followed by one or more non-whitespace characters.
     */
    private val URL_REGEX = Regex("https?://[^\\s]+")
}
