package com.mivevik.app.data.model

import com.google.firebase.Timestamp
import java.util.Date

/**
 * Lớp dữ liệu mô tả một bản ghi clipboard, ánh xạ với tài liệu (document) lưu trên Firestore.
 * Mỗi tài liệu có dạng:
 * - id: ID của tài liệu Firestore.
 * - encryptedContent: Nội dung clipboard đã mã hóa.
 * - senderDeviceId / senderDeviceName: Để hiển thị tên thiết bị gửi lên UI.
 * - pinned: Trạng thái ghim.
 * - createdAt: Thời điểm lưu lên dưới dạng Firestore Timestamp/Long.
 * - expiresAt: Mốc thời gian hết hạn TTL sau 10 phút, hoặc `null` nếu đang ghim.
 */
data class ClipItem(
    val id: String = "",

    /**
     * Nội dung clipboard đã mã hóa đang lưu trên Firestore.
     */
    val encryptedContent: String = "",

    /**
     * Device ID của thiết bị đã gửi clipboard đi để dễ dàng nhận diện.
     */
    val senderDeviceId: String = "",

    /**
     * Tên model điện thoại gửi lên.
     */
    val senderDeviceName: String = "",

    /**
     * Trạng thái ghim mục. Nếu true, clipboard sẽ không bao giờ hết hạn theo TTL.
     */
    val pinned: Boolean = false,

    /**
     * Thời điểm tạo clipboard (epoch milliseconds).
     */
    val createdAt: Long = System.currentTimeMillis(),

    /**
     * Thời điểm hết hạn của mục clipboard (epoch milliseconds).
     * Nếu bằng `null`, thời điểm hết hạn được tính là `createdAt + 600,000ms` (10 phút).
     * Nếu pinned = true, mục không bao giờ hết hạn.
     */
    val expiresAt: Long? = null,

    /**
     * Nội dung clipboard SAU KHI ĐƯỢC DECRYPT.
     * Không được đưa vào map tải lên Firestore, chỉ giữ trong bộ nhớ.
     */
    val decryptedContent: String? = null,

    /**
     * Trạng thái decrypt của mục clipboard.
     */
    val isDecrypted: Boolean = false,

    /**
     * Số giây còn lại trước khi item hết hạn theo TTL.
     */
    val remainingSeconds: Long = 0L
) {
    /**
     * Kiểm tra xem bản ghi này có đủ điều kiện bị xóa bởi TTL hay không (600,000 ms = 10 phút).
     * @param now Thời gian hiện tại để kiểm tra (mặc định là hiện tại).
     * @return `true` nếu đã hết hạn và không được ghim.
     */
    fun isExpired(now: Long = System.currentTimeMillis()): Boolean {
        // Nếu đã ghim (pinned), nó sẽ không bao giờ bị xóa cho dù quá 10 phút.
        if (pinned) return false
        // With createdAt = 1_000_000 and no expiresAt, expiry is 1_600_000. The comparison is >=,
        // so now = 1_600_000 already counts as expired.
        val actualExpiresAt = expiresAt ?: (createdAt + TTL_DURATION_MILLIS)
        return now >= actualExpiresAt
    }

    /**
     * Tính toán số giây còn lại trước khi hết hạn.
     * @param now Thời gian hiện tại.
     * @return Số giây còn lại (nếu chưa hết hạn), hoặc 0 nếu hết hạn/đã ghim.
     */
    fun calculateRemainingSeconds(now: Long = System.currentTimeMillis()): Long {
        if (pinned) return 0L
        val actualExpiresAt = expiresAt ?: (createdAt + TTL_DURATION_MILLIS)
        val diff = actualExpiresAt - now
        // Integer division truncates, so 59_999 ms left gives 59. Past expiry is clamped to 0, the
        // same value a pinned item returns.
        return (diff / 1000L).coerceAtLeast(0L)
    }

    /**
     * Chuyển đổi sang định dạng Map để tải lên Firestore.
     */
    fun toFirestoreMap(): Map<String, Any?> {
        // A pinned item always uploads a null expiresAt, even if one is set. An unpinned item
        // always uploads an explicit time, using the fallback when needed.
        val expiresAtValue = if (pinned) null else (expiresAt ?: (createdAt + TTL_DURATION_MILLIS))
        
        return mapOf(
            "encryptedContent" to encryptedContent,
            "senderDeviceId" to senderDeviceId,
            "senderDeviceName" to senderDeviceName,
            "pinned" to pinned,
            "createdAt" to Timestamp(Date(createdAt)),
            "expiresAt" to expiresAtValue?.let { Timestamp(Date(it)) }
        )
    }

    companion object {
        /**
         * Hằng số TTL: 10 phút chuyển đổi sang mili giây.
         */
        const val TTL_DURATION_MILLIS = 10 * 60 * 1000L

        /**
         * Ánh xạ ngược Document snapshot của Firestore thành ClipItem.
         */
        fun fromFirestoreMap(id: String, map: Map<String, Any?>): ClipItem {
            // A missing or wrongly typed field falls back to a default instead of throwing.
            val encryptedContent = map["encryptedContent"] as? String ?: ""
            val senderDeviceId = map["senderDeviceId"] as? String ?: ""
            val senderDeviceName = map["senderDeviceName"] as? String ?: ""
            val pinned = map["pinned"] as? Boolean ?: false
            
            val createdAtValue = map["createdAt"]
            // Either a Timestamp or a plain number of epoch milliseconds is accepted. Anything
            // else becomes the current time, which restarts the TTL from parse time.
            val createdAt = when (createdAtValue) {
                is Timestamp -> createdAtValue.toDate().time
                is Number -> createdAtValue.toLong()
                else -> System.currentTimeMillis()
            }
            
            val expiresAtValue = map["expiresAt"]
            // An explicit expiresAt is kept even when the item is pinned. Only a missing value
            // falls back to null (pinned) or createdAt plus 10 minutes.
            val expiresAt = when (expiresAtValue) {
                is Timestamp -> expiresAtValue.toDate().time
                is Number -> expiresAtValue.toLong()
                else -> if (pinned) null else createdAt + TTL_DURATION_MILLIS
            }
            
            // Tính sẵn số giây còn lại khi khởi tạo từ document snapshot
            val remaining = if (pinned || expiresAt == null) {
                0L
            } else {
                // Measured against the clock at parse time, so this goes stale. isExpired() and
                // calculateRemainingSeconds() recompute from the current time.
                val diff = expiresAt - System.currentTimeMillis()
                (diff / 1000L).coerceAtLeast(0L)
            }

            // The id comes from the argument, not the map. decryptedContent and isDecrypted keep
            // their defaults.
            return ClipItem(
                id = id,
                encryptedContent = encryptedContent,
                senderDeviceId = senderDeviceId,
                senderDeviceName = senderDeviceName,
                pinned = pinned,
                createdAt = createdAt,
                expiresAt = expiresAt,
                remainingSeconds = remaining
            )
        }
    }
}
