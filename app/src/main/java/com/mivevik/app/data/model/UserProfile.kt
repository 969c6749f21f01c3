/*
 * Maps a user profile holding the account email, an encryption salt and a key verifier to and from
 * Firestore fields, with the update time stored as a Timestamp.
 */
package com.mivevik.app.data.model

import com.google.firebase.Timestamp
import java.util.Date

data class UserProfile(
    val uid: String = "",
    val email: String = "",
    val encryptionSalt: String = "",
    val keyVerifier: String = "",
    val updatedAt: Long = System.currentTimeMillis()
) {
    fun toFirestoreMap(): Map<String, Any?> {
        return mapOf(
            "uid" to uid,
            "email" to email,
            "encryptionSalt" to encryptionSalt,
            "keyVerifier" to keyVerifier,
            "updatedAt" to Timestamp(Date(updatedAt))
        )
    }

    companion object {
        fun fromFirestoreMap(uid: String, map: Map<String, Any?>): UserProfile {
            // A Timestamp is turned into epoch milliseconds through its Date, and a missing or
            // unrecognised value falls back to now.
            val updatedAt = when (val raw = map["updatedAt"]) {
                is Timestamp -> raw.toDate().time
                is Number -> raw.toLong()
                else -> System.currentTimeMillis()
            }
            // The uid comes from the argument, and absent or non-string text fields become empty
            // strings rather than failing.
            return UserProfile(
                uid = uid,
                email = (map["email"] as? String).orEmpty(),
                encryptionSalt = (map["encryptionSalt"] as? String).orEmpty(),
                keyVerifier = (map["keyVerifier"] as? String).orEmpty(),
                updatedAt = updatedAt
            )
        }
    }
}
