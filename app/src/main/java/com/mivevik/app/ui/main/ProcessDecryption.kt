/*
 * Rebuilds the displayed clip list from the raw clips, giving each copy its decrypted text and
 * remaining seconds; the whole list is replaced on every call.
 */
package com.mivevik.app.ui.main

import com.mivevik.app.data.crypto.EncryptionManager
import com.mivevik.app.data.model.ClipItem

import javax.crypto.SecretKey

/** Decrypt clip content with the given key and update the UI list. */
internal fun MainViewModel.processDecryption(
    raw: List<ClipItem>,
    now: Long,
    isUnlocked: Boolean,
    secretKey: SecretKey?
) {
    _decryptedClips.value = raw.map { clip ->
        val remaining = clip.calculateRemainingSeconds(now)

        // Decryption needs both the unlocked state and a key. Otherwise each clip gets a fixed
        // mask string and isDecrypted false.
        if (isUnlocked && secretKey != null) {
            // A clip that fails to decrypt shows error text but keeps isDecrypted true, so one bad
            // clip does not block the rest.
            val result = try {
                EncryptionManager.decrypt(clip.encryptedContent, secretKey)
            } catch (e: Exception) {
                "******** (Decryption error / invalid key)"
            }
            clip.copy(
                decryptedContent = result,
                isDecrypted = true,
                remainingSeconds = remaining
            )
        } else {
            clip.copy(
                decryptedContent = "\u2022\u2022\u2022\u2022\u2022\u2022\u2022\u2022\u2022\u2022\u2022\u2022\u2022\u2022\u2022\u2022",
                isDecrypted = false,
                remainingSeconds = remaining
            )
        }
    }
}
