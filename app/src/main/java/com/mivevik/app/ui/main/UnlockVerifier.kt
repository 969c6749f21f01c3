/*
 * Produces a verifier string from a key through EncryptionManager.
 */
package com.mivevik.app.ui.main

import com.mivevik.app.data.crypto.EncryptionManager

import javax.crypto.SecretKey

fun unlockVerifier(secretKey: SecretKey): String =
    EncryptionManager.createVerifier(secretKey)
