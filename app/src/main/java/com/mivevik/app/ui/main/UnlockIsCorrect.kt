/*
 * Tests a derived key against the profile's stored key verifier through EncryptionManager.
 */
package com.mivevik.app.ui.main

import com.mivevik.app.data.crypto.EncryptionManager
import com.mivevik.app.data.model.UserProfile

import javax.crypto.SecretKey

fun unlockIsCorrect(profile: UserProfile, derivedKey: SecretKey): Boolean =
    EncryptionManager.verifyPassphrase(profile.keyVerifier, derivedKey)
