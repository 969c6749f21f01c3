package com.mivevik.app.ui.main

import com.mivevik.app.data.crypto.EncryptionManager

import javax.crypto.SecretKey

/** Encrypt text with the given key. */
internal fun encryptText(text: String, secretKey: SecretKey): String =
    EncryptionManager.encrypt(text, secretKey)
