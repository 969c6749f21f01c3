package com.mivevik.app.data.remote

import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Yêu cầu Worker đẩy clip mới tới các thiết bị khác qua FCM.
 */
class WorkerPushClient(
    private val httpClient: OkHttpClient = OkHttpClient()
) {
    /**
     * POST JSON tới Worker URL với ID token làm Bearer; ném lỗi nếu Worker không trả về 2xx.
     */
    suspend fun sendClipPush(
        workerUrl: String,
        idToken: String,
        clipId: String,
        encryptedContent: String,
        deviceId: String,
        deviceName: String
    ) = withContext(Dispatchers.IO) {
        val body = JSONObject()
            .put("clipId", clipId)
            .put("encryptedContent", encryptedContent)
            .put("senderDeviceId", deviceId)
            .put("senderDeviceName", deviceName)
            .toString()
            .toRequestBody("application/json; charset=utf-8".toMediaType())
        val request = Request.Builder()
            .url(workerUrl)
            .header("Authorization", "Bearer $idToken")
            .post(body)
            .build()
        httpClient.newCall(request).execute().use { response ->
            if (!response.isSuccessful) {
                throw IOException("Worker push failed: HTTP ${response.code}")
            }
        }
    }
}
