package com.mivevik.app.data.local

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.util.Log
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import com.mivevik.app.data.crypto.EncryptionManager
import java.util.Locale
import java.util.UUID
import javax.crypto.SecretKey
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Lớp quản lý lưu trữ an toàn (secure preferences) cho ứng dụng, mã hóa dữ liệu bằng Android Keystore.
 * Lớp này lưu trữ `EncryptionManager` SecretKey,
 * device ID, tên thiết bị, FCM token, Web Client ID và cấu hình Worker URL.
 *
 * @param context Ngữ cảnh ứng dụng truyền vào.
 */
class SecurePreferences(context: Context) {

    companion object {
        private const val TAG = "SecurePreferences"

        /**
         * Tên file preferences là "sync_clipboard_secure_prefs".
         */
        private const val PREFS_FILENAME = "sync_clipboard_secure_prefs"

        // Khóa lưu cấu hình Worker URL
        private const val KEY_WORKER_URL = "worker_url"

        // Khóa lưu SecretKey
        private const val KEY_SECRET_KEY = "encrypted_secret_key"

        // Khóa lưu Device ID (UUID)
        private const val KEY_DEVICE_ID = "device_id"

        // Khóa lưu tên thiết bị (hiển thị, mặc định là hãng sản xuất + model)
        private const val KEY_DEVICE_NAME = "device_name"

        // Khóa lưu FCM token thiết bị
        private const val KEY_FCM_TOKEN = "fcm_token"

        // Khóa lưu Web Client ID do người dùng nhập
        private const val KEY_WEB_CLIENT_ID = "web_client_id"

        // Cloudflare Worker URL mặc định của clipboard worker
        const val DEFAULT_WORKER_URL = "https://sync-clipboard-worker.example"
    }

    // Trạng thái thời gian thực để quan sát và cập nhật giao diện người dùng khi mở khóa hoặc khóa lại
    private val _isUnlockedFlow = MutableStateFlow(false)
    val isUnlockedFlow: StateFlow<Boolean> = _isUnlockedFlow.asStateFlow()

    // Cấu trúc EncryptedSharedPreferences của Android để mã hóa nội dung key-value qua Android Keystore
    private val prefs: SharedPreferences = createEncryptedSharedPreferences(context)

    init {
        // This must stay below the prefs initializer. Kotlin runs initializers in declaration
        // order, and prefs would still be null here otherwise.
        _isUnlockedFlow.value = isUnlocked()
    }

    /**
     * Keys are encrypted with AES256_SIV, which is deterministic, so the same key name always maps
     * to the same stored entry and lookups work. Values use AES256_GCM.
     */
    private fun createEncryptedSharedPreferences(context: Context): SharedPreferences {
        return try {
            val masterKey = MasterKey.Builder(context)
                .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                .build()
            EncryptedSharedPreferences.create(
                context,
                PREFS_FILENAME,
                masterKey,
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
            )
        } catch (e: Exception) {
            // On any failure the plain file of the same name is wiped, so the secret key, device
            // ID, name, token and URL are all lost. The retry below is not caught, so a second
            // failure propagates out of the constructor.
            Log.e(TAG, "Lỗi khởi tạo EncryptedSharedPreferences, thử xóa và tạo lại", e)
            context.getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE).edit().clear().apply()

            val masterKey = MasterKey.Builder(context)
                .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                .build()
            EncryptedSharedPreferences.create(
                context,
                PREFS_FILENAME,
                masterKey,
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
            )
        }
    }

    /**
     * Kiểm tra xem khóa bảo mật (SecretKey) có đang tồn tại không, khóa ở trạng thái mở khóa hay khóa cứng.
     * @return `true` nếu đã lưu khóa bảo mật, `false` nếu đã khóa hoặc chưa lưu bao giờ.
     */
    fun isUnlocked(): Boolean {
        // A stored blank string counts as locked.
        return prefs.getString(KEY_SECRET_KEY, null)?.isNotBlank() == true
    }

    /**
     * Lấy và phục hồi SecretKey thô từ chuỗi Base64 đã lưu trong EncryptedSharedPreferences.
     * @return Đối tượng `SecretKey` nếu tồn tại và hợp lệ, hoặc `null` nếu chưa mở khóa hoặc không phục hồi được.
     */
    fun getSecretKey(): SecretKey? {
        // A missing value returns null silently. A stored value that fails to parse is logged and
        // returns null, yet isUnlocked() still reports true for it.
        val base64 = prefs.getString(KEY_SECRET_KEY, null) ?: return null
        return try {
            // Giải mã chuỗi Base64 trở lại mảng byte và dựng lại SecretKey.
            EncryptionManager.secretKeyFromBase64(base64)
        } catch (e: Exception) {
            Log.e(TAG, "Lỗi phục hồi SecretKey từ Base64", e)
            null
        }
    }

    /**
     * Lưu SecretKey ở dạng chuỗi Base64 vào EncryptedSharedPreferences, cập nhật trạng thái thành Mở khóa.
     * @param secretKey Đối tượng `SecretKey` cần lưu.
     */
    fun saveSecretKey(secretKey: SecretKey) {
        val base64 = EncryptionManager.secretKeyToBase64(secretKey)
        // apply() updates the in-memory map at once and writes to disk in the background, so
        // isUnlocked() agrees with the flow immediately.
        prefs.edit().putString(KEY_SECRET_KEY, base64).apply()
        _isUnlockedFlow.value = true
    }

    /**
     * Xóa SecretKey khỏi bộ nhớ, tức là "khóa" lại ứng dụng.
     */
    fun lock() {
        prefs.edit().remove(KEY_SECRET_KEY).apply()
        _isUnlockedFlow.value = false
    }

    /**
     * Lấy mã định danh duy nhất (UUID) của thiết bị Android.
     * Nếu chưa có, hệ thống tự sinh ngẫu nhiên UUID và lưu lại ngay lập tức.
     * @return UUID của thiết bị hiện hành.
     */
    fun getDeviceId(): String {
        // A blank stored ID is treated as absent and replaced with a fresh random UUID.
        val savedId = prefs.getString(KEY_DEVICE_ID, null)
        if (!savedId.isNullOrBlank()) {
            return savedId
        }
        val newId = UUID.randomUUID().toString()
        prefs.edit().putString(KEY_DEVICE_ID, newId).apply()
        return newId
    }

    /**
     * Ghi đè device ID bằng giá trị khác.
     * @param deviceId Mã định danh mới muốn thay thế.
     */
    fun setDeviceId(deviceId: String) {
        // Stored as given, without trimming. A blank value makes the next getDeviceId() generate a
        // new UUID.
        prefs.edit().putString(KEY_DEVICE_ID, deviceId).apply()
    }

    /**
     * Lấy tên thiết bị hiển thị.
     * Nếu chưa thiết lập, lấy Build.MANUFACTURER và Build.MODEL làm tên mặc định.
     */
    fun getDeviceName(): String {
        val saved = prefs.getString(KEY_DEVICE_NAME, null)
        if (!saved.isNullOrBlank()) {
            return saved
        }
        // Lấy thông tin model của điện thoại Android làm tên mặc định.
        val manufacturer = Build.MANUFACTURER.replaceFirstChar { it.uppercase(Locale.ROOT) }
        val model = Build.MODEL
        // Locale.ROOT keeps the capitalisation independent of the device language. For example,
        // "samsung" plus "SM-G991B" gives "Samsung SM-G991B". The result is persisted, so later
        // calls return it unchanged.
        val defaultName = "$manufacturer $model"
        prefs.edit().putString(KEY_DEVICE_NAME, defaultName).apply()
        return defaultName
    }

    /**
     * Đổi tên thiết bị hiển thị lưu thiết lập.
     * @param deviceName Tên thiết bị muốn hiển thị lên.
     */
    fun setDeviceName(deviceName: String) {
        // Not trimmed. A blank name is replaced by the default on the next getDeviceName().
        prefs.edit().putString(KEY_DEVICE_NAME, deviceName).apply()
    }

    /**
     * Lấy cấu hình Worker URL hiện tại.
     * Nếu chưa có, trả về link worker mặc định.
     * @return URL endpoint worker.
     */
    fun getWorkerUrl(): String {
        // The default applies only when the key is absent. A stored empty string is returned as
        // is.
        return prefs.getString(KEY_WORKER_URL, DEFAULT_WORKER_URL) ?: DEFAULT_WORKER_URL
    }

    /**
     * Lưu đường dẫn Cloudflare Worker.
     * @param workerUrl API gateway / Worker URL người dùng truyền vào.
     */
    fun setWorkerUrl(workerUrl: String) {
        // Trimmed, so "  " is stored as "" and later returned instead of the default.
        prefs.edit().putString(KEY_WORKER_URL, workerUrl.trim()).apply()
    }

    /**
     * Lưu FCM token xuống EncryptedSharedPreferences.
     * @param token FCM token từ Firebase Cloud Messaging, hoặc `null` nếu muốn xóa.
     */
    fun setFcmToken(token: String?) {
        // Null removes the entry so getFcmToken() returns null. An empty string is stored as is.
        if (token == null) {
            prefs.edit().remove(KEY_FCM_TOKEN).apply()
        } else {
            prefs.edit().putString(KEY_FCM_TOKEN, token).apply()
        }
    }

    /**
     * Lấy FCM token đã lưu trước đó.
     * @return FCM token lưu gần nhất hoặc `null` nếu chưa có token.
     */
    fun getFcmToken(): String? {
        return prefs.getString(KEY_FCM_TOKEN, null)
    }

    /**
     * Lưu Web Client ID do người dùng nhập; giá trị rỗng hoặc `null` sẽ xóa giá trị đã lưu.
     */
    fun setWebClientId(clientId: String?) {
        // Blank input also removes the entry, so a stored value is never blank.
        if (clientId.isNullOrBlank()) {
            prefs.edit().remove(KEY_WEB_CLIENT_ID).apply()
        } else {
            prefs.edit().putString(KEY_WEB_CLIENT_ID, clientId.trim()).apply()
        }
    }

    /**
     * Lấy Web Client ID người dùng đã nhập nếu có.
     * @return Chuỗi Web Client ID hoặc `null`.
     */
    fun getWebClientId(): String? {
        return prefs.getString(KEY_WEB_CLIENT_ID, null)
    }

    /**
     * Xóa toàn bộ preference bảo mật và chuyển trạng thái về đã khóa.
     */
    fun clearAll() {
        // This also removes the device ID and name. The next getDeviceId() returns a new UUID, and
        // the next getDeviceName() returns a regenerated default.
        prefs.edit().clear().apply()
        _isUnlockedFlow.value = false
    }
}
