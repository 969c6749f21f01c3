/*
 * Sets up process-wide state when the app starts: it creates the secure preference store and the
 * auth, clipboard and push clients, registers the notification channel, then asks for the FCM
 * token without waiting for it. The token is saved locally and, when a user is signed in, written
 * to Firestore as a DeviceInfo record on an IO coroutine. Other code reaches these objects through
 * the companion's instance, which is valid only after onCreate has run.
 */
package com.mivevik.app

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.util.Log
import com.mivevik.app.data.local.SecurePreferences
import com.mivevik.app.data.remote.AuthRepository
import com.mivevik.app.data.remote.ClipboardRepository
import com.mivevik.app.data.remote.WorkerPushClient
import kotlinx.coroutines.launch

class MiveVikApp : Application() {

    /**
     * These are assigned in onCreate before fetchFcmToken runs, because its completion listener
     * reads securePreferences, authRepository and clipboardRepository; reading any of them earlier
     * throws UninitializedPropertyAccessException.
     */
    lateinit var securePreferences: SecurePreferences
    lateinit var authRepository: AuthRepository
    lateinit var clipboardRepository: ClipboardRepository
    lateinit var workerPushClient: WorkerPushClient

    companion object {
        const val NOTIFICATION_CHANNEL_ID = "sync_clipboard_channel"
        private const val TAG = "MiveVikApp"
        
        lateinit var instance: MiveVikApp
            private set
    }

    override fun onCreate() {
        super.onCreate()
        instance = this

        // Init Local Secure Preferences
        securePreferences = SecurePreferences(this)

        // Init Repositories
        authRepository = AuthRepository()
        clipboardRepository = ClipboardRepository()
        workerPushClient = WorkerPushClient()

        // Khởi tạo notification channel
        createNotificationChannel()
        
        // Lấy FCM token và đồng bộ lên Firestore
        fetchFcmToken()
        
        Log.i(TAG, "MiveVikApp đã khởi tạo thành công (DeviceId: ${securePreferences.getDeviceId()})")
    }

    /**
     * Each call requests the current token again and overwrites the one stored in preferences when
     * it succeeds.
     */
    fun fetchFcmToken() {
        try {
            val messaging = com.google.firebase.messaging.FirebaseMessaging.getInstance()
            messaging.token.addOnCompleteListener { task ->
                if (task.isSuccessful && !task.result.isNullOrBlank()) {
                    val token = task.result!!
                    Log.d(TAG, "Đã lấy FCM Token thành công")
                    securePreferences.setFcmToken(token)
                    
                    // Sync to Firestore if logged in
                    val uid = authRepository.currentUserId
                    // With no signed-in user the token is kept only in preferences and nothing is
                    // written to Firestore.
                    if (!uid.isNullOrBlank()) {
                        // Use coroutine to avoid blocking main thread
                        kotlinx.coroutines.CoroutineScope(kotlinx.coroutines.Dispatchers.IO).launch {
                            val deviceInfo = com.mivevik.app.data.model.DeviceInfo(
                                deviceId = securePreferences.getDeviceId(),
                                deviceName = securePreferences.getDeviceName(),
                                fcmToken = token,
                                lastActiveAt = System.currentTimeMillis()
                            )
                            clipboardRepository.updateDeviceInfo(uid, deviceInfo)
                            Log.d(TAG, "Đã đồng bộ DeviceInfo & FCM Token lên Firestore")
                        }
                    }
                } else {
                    Log.w(TAG, "Không thể lấy FCM Token", task.exception)
                }
            }
        } catch (e: Exception) {
            // Only failures raised while getting the instance or registering the listener land
            // here; exceptions thrown later inside the listener or the coroutine are not caught by
            // this block.
            Log.e(TAG, "Lỗi gọi FirebaseMessaging.getInstance()", e)
        }
    }

    private fun createNotificationChannel() {
        val name = getString(R.string.notification_channel_name)
        val descriptionText = getString(R.string.notification_channel_desc)
        // IMPORTANCE_HIGH lets notifications on this channel show as heads-up alerts; once a
        // channel exists, calling createNotificationChannel again with the same id does not change
        // its importance.
        val importance = NotificationManager.IMPORTANCE_HIGH
        
        val channel = NotificationChannel(NOTIFICATION_CHANNEL_ID, name, importance).apply {
            description = descriptionText
            enableLights(true)
            enableVibration(true)
            setShowBadge(true)
        }
        
        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.createNotificationChannel(channel)
    }
}
