/*
 * Handles the Copy action broadcast from a clip notification. It reads the clip text from the
 * intent and puts it on the system clipboard as plain text. It then shows a short confirmation
 * toast and cancels the notification that sent it, when an id came along.
 */
package com.mivevik.app.service

import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.widget.Toast

class CopyActionReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Without text there is nothing to copy, so the broadcast is ignored and the notification
        // stays.
        val text = intent.getStringExtra(NotificationHelper.EXTRA_TEXT) ?: return
        // -1 marks a missing id. NotificationHelper always sets one, so cancel runs for its
        // intents.
        val notificationId = intent.getIntExtra(NotificationHelper.EXTRA_NOTIFICATION_ID, -1)

        // Copy to clipboard
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager
        val clip = ClipData.newPlainText("MiveVik", text)
        clipboard?.setPrimaryClip(clip)

        // Show a short Toast to acknowledge
        Toast.makeText(context, "Copied to clipboard!", Toast.LENGTH_SHORT).show()

        // Dismiss notification if id provided
        if (notificationId != -1) {
            val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
            nm?.cancel(notificationId)
        }
    }
}
