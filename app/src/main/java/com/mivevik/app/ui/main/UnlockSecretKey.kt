/*
 * Derives a key from a passphrase and a salt string the caller supplies.
 */
package com.mivevik.app.ui.main

import com.mivevik.app.data.crypto.EncryptionManager

import javax.crypto.SecretKey

fun unlockSecretKey(passphrase: String, salt: String): SecretKey =
    EncryptionManager.deriveKey(passphrase, salt)
