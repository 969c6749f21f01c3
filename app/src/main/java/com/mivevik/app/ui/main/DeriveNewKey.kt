/*
 * Derives a secret key from a new password and salt through EncryptionManager.
 */
package com.mivevik.app.ui.main

import com.mivevik.app.data.crypto.EncryptionManager

import javax.crypto.SecretKey

internal fun deriveNewKey(newPass: String, newSalt: String): SecretKey = EncryptionManager.deriveKey(newPass, newSalt)
