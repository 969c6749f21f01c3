/*
 * Builds a verifier value for a newly derived key through EncryptionManager.
 */
package com.mivevik.app.ui.main

import com.mivevik.app.data.crypto.EncryptionManager

import javax.crypto.SecretKey

internal fun createNewVerifier(newKey: SecretKey) = EncryptionManager.createVerifier(newKey)
