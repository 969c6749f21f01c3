/*
 * Re-derives the current key from the old password, using the salt stored in the user's profile.
 */
package com.mivevik.app.ui.main

import com.mivevik.app.data.crypto.EncryptionManager
import com.mivevik.app.data.model.UserProfile

import javax.crypto.SecretKey

internal fun deriveOldKey(oldPass: String, profile: UserProfile): SecretKey = EncryptionManager.deriveKey(oldPass, profile.encryptionSalt)
