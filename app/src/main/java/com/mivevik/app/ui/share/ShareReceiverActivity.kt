/*
 * Takes text shared from other apps, encrypts it with the stored secret key and uploads it as a
 * clip without showing a screen. onCreate reads the text through extractSharedText. It then checks
 * for a signed-in user and a secret key, and sends the user to MainActivity if either is missing.
 * The upload runs in a main-thread coroutine: encryption moves to Dispatchers.Default, the clip is
 * stored through ClipboardRepository, and a push goes out through WorkerPushClient only when an ID
 * token is available. Every path through onCreate ends in finish().
 */
package com.mivevik.app.ui.share

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.widget.Toast
import com.mivevik.app.MiveVikApp
import com.mivevik.app.data.crypto.EncryptionManager
import com.mivevik.app.data.local.SecurePreferences
import com.mivevik.app.data.model.ClipItem
import com.mivevik.app.data.remote.AuthRepository
import com.mivevik.app.data.remote.ClipboardRepository
import com.mivevik.app.data.remote.WorkerPushClient
import com.mivevik.app.ui.main.MainActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ShareReceiverActivity : Activity() {

    companion object {
        private const val TAG = "ShareReceiverActivity"
    }

    /**
     * Runs on the main thread, so the Toasts and finish() inside the coroutine need no dispatcher
     * switch.
     */
    private val activityScope = CoroutineScope(Dispatchers.Main)
    /**
     * Each dependency is fetched from the application instance on first use.
     */
    private val securePreferences: SecurePreferences by lazy { MiveVikApp.instance.securePreferences }
    private val authRepository: AuthRepository by lazy { MiveVikApp.instance.authRepository }
    private val clipboardRepository: ClipboardRepository by lazy { MiveVikApp.instance.clipboardRepository }
    private val workerPushClient: WorkerPushClient by lazy { MiveVikApp.instance.workerPushClient }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val sharedText = extractSharedText(intent)

        // Missing or whitespace-only text, such as a share of "   ", closes the activity with no
        // message.
        if (sharedText.isNullOrBlank()) {
            finish()
            return
        }

        val userId = authRepository.currentUserId
        val secretKey = securePreferences.getSecretKey()

        // Both values are needed, since the secret key encrypts the text and the user id owns the
        // clip. NEW_TASK with CLEAR_TOP brings up MainActivity.
        if (userId.isNullOrBlank() || secretKey == null) {
            Toast.makeText(this, "Please open Sync Clipboard to log in or unlock", Toast.LENGTH_LONG).show()
            val openIntent = Intent(this, MainActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            }
            startActivity(openIntent)
            finish()
            return
        }

        // Send the shared text without showing any UI
        activityScope.launch {
            try {
                // 1. Read metadata
                val deviceId = securePreferences.getDeviceId()
                val deviceName = securePreferences.getDeviceName()
                val workerUrl = securePreferences.getWorkerUrl()

                // 2. Encrypt off the main thread
                val encryptedContent = withContext(Dispatchers.Default) {
                    EncryptionManager.encrypt(sharedText, secretKey)
                }

                // 3. Store the clip
                val clip = ClipItem(
                    encryptedContent = encryptedContent,
                    senderDeviceId = deviceId,
                    senderDeviceName = deviceName,
                    pinned = false,
                    createdAt = System.currentTimeMillis()
                )
                // getOrThrow turns a failed Result into an exception, so the catch block reports
                // it and no push is sent.
                val clipId = clipboardRepository.addClip(userId, clip).getOrThrow()

                // 4. Notify other devices through the worker if an ID token is available
                val idToken = authRepository.getIdToken().getOrNull()
                // A failed token lookup becomes null through getOrNull, so the clip stays stored
                // and only the push is skipped.
                if (!idToken.isNullOrBlank()) {
                    workerPushClient.sendClipPush(
                        workerUrl = workerUrl,
                        idToken = idToken,
                        clipId = clipId,
                        encryptedContent = encryptedContent,
                        deviceId = deviceId,
                        deviceName = deviceName
                    )
                }

                // 5. Confirm to the user
                Toast.makeText(this@ShareReceiverActivity, "⚡ Sent to other devices!", Toast.LENGTH_SHORT).show()
            } catch (e: Exception) {
                // Reached on a failure in encryption, storage or push; the Toast falls back to
                // "Unknown error" when localizedMessage is null.
                Log.e(TAG, "Zero-UI share error", e)
                Toast.makeText(this@ShareReceiverActivity, "Failed to send clip: ${e.localizedMessage ?: "Unknown error"}", Toast.LENGTH_SHORT).show()
            } finally {
                // Close the activity
                finish()
            }
        }
    }

    /**
     * Reads the String extra first and falls back to a CharSequence extra converted with
     * toString(). Any other action or a null intent yields null, which onCreate treats as nothing
     * to send.
     */
    private fun extractSharedText(intent: Intent?): String? {
        intent ?: return null
        return when (intent.action) {
            Intent.ACTION_SEND -> {
                intent.getStringExtra(Intent.EXTRA_TEXT)
                    ?: intent.getCharSequenceExtra(Intent.EXTRA_TEXT)?.toString()
            }
            Intent.ACTION_PROCESS_TEXT -> {
                intent.getStringExtra(Intent.EXTRA_PROCESS_TEXT)
                    ?: intent.getCharSequenceExtra(Intent.EXTRA_PROCESS_TEXT)?.toString()
            }
            else -> null
        }
    }
}
