/*
 * Covers the push path: SyncMessagingService receiving a message, the notification it posts, the
 * Copy action, and FCM token handling. push builds the real service through Robolectric and feeds
 * it a RemoteMessage whose content is encrypted with a vault key. Notifications are read back
 * through the shadow of the NotificationManager. The sender ID defaults to "tablet-id", so a push
 * counts as coming from another device unless the test passes this device's ID.
 */
package com.mivevik.app

import android.app.NotificationManager
import android.content.ClipboardManager
import android.content.Context
import androidx.core.app.NotificationCompat
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.RemoteMessage
import com.mivevik.app.data.crypto.EncryptionManager
import com.mivevik.app.service.CopyActionReceiver
import com.mivevik.app.service.SyncMessagingService
import javax.crypto.SecretKey
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

@RunWith(AppTestRunner::class)
class PushTest {
    @get:Rule
    val standIns = StandIns()

    private val app get() = standIns.app
    private val manager get() = app.getSystemService(NotificationManager::class.java)!!
    private val notifications get() = shadowOf(manager)

    /**
     * The default key is read at call time and exists only while the vault is unlocked. The
     * locked-vault test therefore captures the key first and passes it in.
     */
    private fun push(text: String, senderDeviceId: String = "tablet-id", key: SecretKey = app.securePreferences.getSecretKey()!!) {
        val service = Robolectric.buildService(SyncMessagingService::class.java).create().get()
        val encrypted = EncryptionManager.encrypt(text, key)
        service.onMessageReceived(RemoteMessage(mapOf("clipId" to "clip-$text", "senderDeviceId" to senderDeviceId, "senderDeviceName" to "Tablet", "encryptedContent" to encrypted)))
    }

    @Test
    fun startCreatesTheChannelAndKeepsTheFcmToken() {
        // Checked before the test does anything else, so the channel must already exist from app
        // start.
        assertEquals(app.getString(R.string.notification_channel_name), manager.getNotificationChannel(MiveVikApp.NOTIFICATION_CHANNEL_ID).name)
        // Polled, because the token is stored asynchronously; it must equal the token the
        // messaging client reports.
        waitUntil { app.securePreferences.getFcmToken() == FirebaseMessaging.getInstance().token.result }
    }

    @Test
    fun pushFromAnotherDeviceIsShownAndItsCopyActionCopies() {
        standIns.signedIn()
        push("pushed text")
        val notification = notifications.allNotifications.single()
        assertEquals("📋 From Tablet", notification.extras.getString(NotificationCompat.EXTRA_TITLE))
        assertEquals("pushed text", notification.extras.getCharSequence(NotificationCompat.EXTRA_TEXT).toString())

        // Unwraps the Copy action's PendingIntent into its Intent and delivers it to the receiver
        // by hand.
        val copy = shadowOf(notification.actions.single { it.title == "Copy" }.actionIntent).savedIntent
        assertEquals(CopyActionReceiver::class.java.name, copy.component!!.className)
        CopyActionReceiver().onReceive(app, copy)
        // Copying must also remove the notification.
        assertTrue(notifications.allNotifications.isEmpty())
        val clipboard = app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals("pushed text", clipboard.primaryClip!!.getItemAt(0).text)
    }

    @Test
    fun ownPushIsSkippedAndALockedVaultMasksTheText() {
        val viewModel = standIns.signedIn()
        // This device's own ID as sender, so no notification is posted.
        push("from this device", senderDeviceId = app.securePreferences.getDeviceId())
        assertTrue(notifications.allNotifications.isEmpty())
        val key = app.securePreferences.getSecretKey()!!
        // The vault locks after the key is taken. The next push still arrives, but its text must
        // be masked.
        viewModel.lock()
        push("while locked", key = key)
        val masked = notifications.allNotifications.single()
        assertEquals("🔒 Secure Clip from Tablet", masked.extras.getString(NotificationCompat.EXTRA_TITLE))
        assertEquals("******** (Tap to open app and decrypt)", masked.extras.getCharSequence(NotificationCompat.EXTRA_TEXT).toString())
    }

    @Test
    fun newTokenIsKeptAndSentWithThisDevice() {
        // No passphrase is given, so the token update needs only a signed-in user, not an unlocked
        // vault.
        val viewModel = standIns.signedIn(passphrase = null)
        Robolectric.buildService(SyncMessagingService::class.java).create().get().onNewToken("rotated-token")
        assertEquals("rotated-token", app.securePreferences.getFcmToken())
        val uid = viewModel.authState.value.firebaseUser!!.uid
        waitUntil {
            // single() also requires exactly one device registered for the user.
            runBlocking { app.clipboardRepository.getDevicesFlow(uid).first() }.single().fcmToken == "rotated-token"
        }
    }
}
