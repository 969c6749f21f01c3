/*
 * Reads and writes a user's clipboard clips and device records in Firestore, under
 * users/{uid}/clips and users/{uid}/devices. The two Flow methods wrap snapshot listeners, so
 * collectors get a fresh list on each change, and the listener is removed when collection stops.
 * Each suspend method awaits its Firestore task and returns a Result, logging any exception
 * instead of throwing it. Unpinned clips carry an expiresAt set by addClip or togglePin, and
 * cleanExpiredClips later compares it with the current time to delete them.
 */
package com.mivevik.app.data.remote

import android.util.Log
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.Query
import com.mivevik.app.data.model.ClipItem
import com.mivevik.app.data.model.DeviceInfo
import java.util.Date
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.tasks.await

class ClipboardRepository(
    private val firestore: FirebaseFirestore = FirebaseFirestore.getInstance()
) {
    companion object {
        private const val TAG = "ClipboardRepository"
        /**
         * Caps the clips listener at the newest 100 documents; older clips stay stored but are not
         * emitted.
         */
        const val MAX_CLIPS_LIMIT = 100L
    }

    /**
     * Lắng nghe danh sách clip real-time sắp xếp theo thời gian giảm dần.
     */
    fun getClipsFlow(uid: String): Flow<List<ClipItem>> = callbackFlow {
        // A blank uid emits one empty list and closes the flow at once, because Firestore rejects
        // an empty document path.
        if (uid.isBlank()) {
            trySend(emptyList())
            close()
            return@callbackFlow
        }

        val query = firestore.collection("users")
            .document(uid)
            .collection("clips")
            .orderBy("createdAt", Query.Direction.DESCENDING)
            .limit(MAX_CLIPS_LIMIT)

        val subscription = query.addSnapshotListener { snapshot, error ->
            if (error != null) {
                Log.e(TAG, "Lỗi lắng nghe Clips snapshot", error)
                return@addSnapshotListener
            }

            if (snapshot != null) {
                // Documents with null data, or that fromFirestoreMap maps to null, are skipped
                // rather than failing the whole list.
                val list = snapshot.documents.mapNotNull { doc ->
                    doc.data?.let { ClipItem.fromFirestoreMap(doc.id, it) }
                }
                trySend(list)
            }
        }

        // Suspends until the collector cancels or the flow closes, then detaches the listener so
        // it stops delivering snapshots.
        awaitClose { subscription.remove() }
    }

    /**
     * Thêm Clip mới (nhớ set expiresAt = createdAt + 10 phút)
     */
    suspend fun addClip(uid: String, clip: ClipItem): Result<String> {
        return try {
            // A non-blank clip id is reused as the document id, so adding the same id again
            // overwrites that document; otherwise Firestore generates a new id.
            val docRef = if (clip.id.isNotBlank()) {
                firestore.collection("users")
                    .document(uid)
                    .collection("clips")
                    .document(clip.id)
            } else {
                firestore.collection("users")
                    .document(uid)
                    .collection("clips")
                    .document() // Auto ID
            }

            // The stored id and the returned id both come from docRef. Pinned clips get no expiry;
            // an unpinned clip with createdAt 1,000,000 and a TTL of 600,000 ms gets expiresAt
            // 1,600,000.
            val finalClip = clip.copy(
                id = docRef.id,
                expiresAt = if (clip.pinned) null else clip.createdAt + ClipItem.TTL_DURATION_MILLIS
            )

            // set replaces the whole document, so fields not in toFirestoreMap are dropped.
            docRef.set(finalClip.toFirestoreMap()).await()
            Result.success(docRef.id)
        } catch (e: Exception) {
            Log.e(TAG, "Lỗi thêm clip", e)
            Result.failure(e)
        }
    }

    /**
     * Pin hoặc Unpin Clip (xoá expiresAt nếu pinned)
     */
    suspend fun togglePin(uid: String, clipId: String, currentPinned: Boolean): Result<Unit> {
        return try {
            // Pinning writes a null expiresAt; unpinning restarts the expiry from now, not from
            // createdAt, so an old clip gets a full TTL again before cleanup can remove it.
            val newPinned = !currentPinned
            val updates = mapOf(
                "pinned" to newPinned,
                "expiresAt" to if (newPinned) null else com.google.firebase.Timestamp(
                    java.util.Date(System.currentTimeMillis() + ClipItem.TTL_DURATION_MILLIS)
                )
            )
            // update fails on a missing document, and that failure comes back as a failure Result.
            firestore.collection("users").document(uid)
                .collection("clips").document(clipId)
                .update(updates).await()
            Result.success(Unit)
        } catch (e: Exception) {
            Log.e(TAG, "Lỗi đổi trạng thái ghim clip $clipId", e)
            Result.failure(e)
        }
    }

    /**
     * Thay nội dung đã mã hoá của Clip, giữ nguyên các trường khác
     */
    suspend fun updateClipContent(uid: String, clipId: String, encryptedContent: String): Result<Unit> {
        return try {
            // Only encryptedContent changes; pinned state and expiry are left as stored.
            firestore.collection("users").document(uid)
                .collection("clips").document(clipId)
                .update(mapOf("encryptedContent" to encryptedContent)).await()
            Result.success(Unit)
        } catch (e: Exception) {
            Log.e(TAG, "Lỗi cập nhật nội dung clip $clipId", e)
            Result.failure(e)
        }
    }

    /**
     * Xoá Clip
     */
    suspend fun deleteClip(uid: String, clipId: String): Result<Unit> {
        return try {
            // Firestore reports success even when the id does not exist, so success doesn't prove
            // a clip was removed.
            firestore.collection("users").document(uid)
                .collection("clips").document(clipId)
                .delete().await()
            Result.success(Unit)
        } catch (e: Exception) {
            Log.e(TAG, "Lỗi xoá clip $clipId", e)
            Result.failure(e)
        }
    }

    /**
     * Dọn dẹp các clip hết hạn (những clip không được ghim và đã hết 10 phút)
     * Trả về số lượng clip đã xoá
     */
    suspend fun cleanExpiredClips(uid: String): Result<Int> {
        return try {
            // A clip counts as expired when it is unpinned and its expiresAt is at or before this
            // moment on the device clock.
            val nowTimestamp = com.google.firebase.Timestamp(Date())
            val query = firestore.collection("users").document(uid)
                .collection("clips")
                .whereEqualTo("pinned", false)
                .whereLessThanOrEqualTo("expiresAt", nowTimestamp)

            val snapshot = query.get().await()
            // Returns early so no empty batch is committed.
            if (snapshot.isEmpty) return Result.success(0)

            // All deletes share one batch, so they commit together or not at all; the count
            // returned is the number of documents the query matched.
            val batch = firestore.batch()
            for (doc in snapshot.documents) {
                batch.delete(doc.reference)
            }
            batch.commit().await()

            Log.d(TAG, "Đã dọn dẹp ${snapshot.size()} clip hết hạn")
            Result.success(snapshot.size())
        } catch (e: Exception) {
            Log.e(TAG, "Lỗi dọn dẹp clip hết hạn", e)
            Result.failure(e)
        }
    }

    /**
     * Cập nhật thông tin thiết bị
     */
    suspend fun updateDeviceInfo(uid: String, device: DeviceInfo): Result<Unit> {
        return try {
            // The device document is keyed by deviceId and fully replaced, so repeated calls from
            // one device update a single record.
            firestore.collection("users").document(uid)
                .collection("devices").document(device.deviceId)
                .set(device.toFirestoreMap()).await()
            Result.success(Unit)
        } catch (e: Exception) {
            Log.e(TAG, "Lỗi cập nhật DeviceInfo", e)
            Result.failure(e)
        }
    }

    /**
     * Lắng nghe danh sách thiết bị
     */
    fun getDevicesFlow(uid: String): Flow<List<DeviceInfo>> = callbackFlow {
        if (uid.isBlank()) {
            trySend(emptyList())
            close()
            return@callbackFlow
        }

        // Devices are ordered by most recent activity and have no limit, so every device document
        // is listened to.
        val query = firestore.collection("users").document(uid)
            .collection("devices")
            .orderBy("lastActiveAt", Query.Direction.DESCENDING)

        val subscription = query.addSnapshotListener { snapshot, error ->
            if (error != null) {
                Log.e(TAG, "Lỗi lắng nghe Devices", error)
                return@addSnapshotListener
            }

            if (snapshot != null) {
                val list = snapshot.documents.mapNotNull { doc ->
                    doc.data?.let { DeviceInfo.fromFirestoreMap(doc.id, it) }
                }
                trySend(list)
            }
        }

        awaitClose { subscription.remove() }
    }

    /**
     * Xoá thiết bị
     */
    suspend fun deleteDevice(uid: String, deviceId: String): Result<Unit> {
        return try {
            // Removes only the device record; the user's clips are not touched.
            firestore.collection("users").document(uid)
                .collection("devices").document(deviceId)
                .delete().await()
            Result.success(Unit)
        } catch (e: Exception) {
            Log.e(TAG, "Lỗi xoá thiết bị $deviceId", e)
            Result.failure(e)
        }
    }
}
