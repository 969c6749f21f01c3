package com.mivevik.app.service

import android.util.Log
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.mivevik.app.MiveVikApp
import com.mivevik.app.data.crypto.EncryptionManager
import com.mivevik.app.data.model.DeviceInfo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Service nhận tin nhắn đẩy (Background/Foreground FCM Push Notifications).
 * Xử lý giải mã cục bộ và trích xuất thiết bị gốc để chặn vòng lặp đồng bộ.
 */
class SyncMessagingService : FirebaseMessagingService() {

    /**
     * SupervisorJob keeps one failed device update from cancelling later launches, and IO keeps
     * the network write off the main thread.
     */
    private val serviceScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val securePreferences by lazy { MiveVikApp.instance.securePreferences }
    private val authRepository by lazy { MiveVikApp.instance.authRepository }
    private val clipboardRepository by lazy { MiveVikApp.instance.clipboardRepository }

    /**
     * Khi có FCM Token mới, cập nhật thông tin thiết bị để các máy khác có thể đẩy tin nhắn về thiết bị này.
     */
    override fun onNewToken(token: String) {
        super.onNewToken(token)
        Log.d(TAG, "Đã nhận FCM Token mới")
        // Saved before the sign-in check, so the token is kept locally even when no user is signed
        // in.
        securePreferences.setFcmToken(token)

        val userId = authRepository.currentUserId
        // The device record is only pushed for a signed-in user; otherwise the new token stays
        // local only.
        if (!userId.isNullOrBlank()) {
            serviceScope.launch {
                val updatedDeviceInfo = DeviceInfo(
                    deviceId = securePreferences.getDeviceId(),
                    deviceName = securePreferences.getDeviceName(),
                    fcmToken = token,
                    lastActiveAt = System.currentTimeMillis()
                )
                clipboardRepository.updateDeviceInfo(userId, updatedDeviceInfo)
            }
        }
    }

    /**
     * Khi nhận được tin nhắn đẩy chứa clipId.
     */
    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        super.onMessageReceived(remoteMessage)
        Log.d(TAG, "onMessageReceived từ: ${remoteMessage.from}")

        val data = remoteMessage.data
        if (data.isEmpty()) {
            Log.w(TAG, "Nhận được message rỗng không có data payload")
            return
        }

        // Missing payload keys become empty strings, and a missing sender name falls back to a
        // generic label.
        val clipId = data["clipId"] ?: ""
        val senderDeviceId = data["senderDeviceId"] ?: ""
        val senderDeviceName = data["senderDeviceName"] ?: "Thiết bị khác"
        val encryptedContent = data["encryptedContent"] ?: ""

        val myDeviceId = securePreferences.getDeviceId()

        // 1. Chặn vòng lặp đồng bộ: Nếu người gửi chính là máy hiện tại, bỏ qua notification
        if (senderDeviceId.isNotBlank() && senderDeviceId == myDeviceId) {
            Log.d(TAG, "Bỏ qua thông báo từ chính máy này ($myDeviceId)")
            return
        }

        // 2. Cố gắng giải mã tin nhắn để hiển thị nội dung trong notification
        val encryptionKey = securePreferences.getSecretKey()
        // With no stored key or no encrypted content, a hidden notification with empty text is
        // shown instead.
        if (encryptionKey != null && encryptedContent.isNotBlank()) {
            try {
                val decryptedContent = EncryptionManager.decrypt(encryptedContent, encryptionKey)
                NotificationHelper.showClipNotification(
                    applicationContext,
                    clipId,
                    senderDeviceName,
                    decryptedContent,
                    isDecrypted = true
                )
            } catch (e: Exception) {
                Log.e(TAG, "Giải mã thất bại cho clip $clipId, hiển thị chế độ bảo mật", e)
                NotificationHelper.showClipNotification(
                    applicationContext,
                    clipId,
                    senderDeviceName,
                    "",
                    isDecrypted = false
                )
            }
        } else {
            Log.d(TAG, "Ứng dụng đang Khóa hoặc thiếu key, hiển thị notification ẩn")
            NotificationHelper.showClipNotification(
                applicationContext,
                clipId,
                senderDeviceName,
                "",
                isDecrypted = false
            )
        }
    }

    companion object {
        private const val TAG = "SyncMessagingService"
    }
}
