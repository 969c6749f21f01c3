/*
 * Derives a key from the entered passphrase, salted with the profile's stored encryption salt.
 */
package com.mivevik.app.ui.main

import com.mivevik.app.data.crypto.EncryptionManager
import com.mivevik.app.data.model.UserProfile

import javax.crypto.SecretKey

fun unlockDerivedKey(passphrase: String, profile: UserProfile): SecretKey =
    EncryptionManager.deriveKey(passphrase, profile.encryptionSalt)
