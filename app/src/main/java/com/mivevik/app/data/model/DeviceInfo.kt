/*
 * Converts a device record to and from a Firestore field map, writing its epoch-millisecond time
 * as a Timestamp and reading it back from either a Timestamp or a plain number.
 */
package com.mivevik.app.data.model

import com.google.firebase.Timestamp
import java.util.Date

data class DeviceInfo(
    val deviceId: String = "",
    val deviceName: String = "",
    val fcmToken: String = "",
    val lastActiveAt: Long = System.currentTimeMillis()
) {
    fun toFirestoreMap(): Map<String, Any?> {
        return mapOf(
            "deviceId" to deviceId,
            "deviceName" to deviceName,
            "fcmToken" to fcmToken,
            "lastActiveAt" to Timestamp(Date(lastActiveAt))
        )
    }

    companion object {
        fun fromFirestoreMap(deviceId: String, map: Map<String, Any?>): DeviceInfo {
            // A missing or other-typed value becomes the current time, so such a record reads as
            // freshly active.
            val lastActiveAt = when (val raw = map["lastActiveAt"]) {
                is Timestamp -> raw.toDate().time
                is Number -> raw.toLong()
                else -> System.currentTimeMillis()
            }
            // The id is the caller's argument, and the map's deviceId entry is never read.
            return DeviceInfo(
                deviceId = deviceId,
                deviceName = (map["deviceName"] as? String).orEmpty(),
                fcmToken = (map["fcmToken"] as? String).orEmpty(),
                lastActiveAt = lastActiveAt
            )
        }
    }
}
