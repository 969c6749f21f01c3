/*
 * Plain JVM checks of the crypto helpers and of clip expiry, with no Robolectric runner; times are
 * epoch milliseconds.
 */
package com.mivevik.app

import com.mivevik.app.data.crypto.EncryptionManager
import com.mivevik.app.data.model.ClipItem
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class RulesTest {
    @Test
    fun encryptionNeedsTheRightKeyAndWellFormedText() {
        val salt = EncryptionManager.generateSalt()
        val key = EncryptionManager.deriveKey("open sesame", salt)
        // The same salt with a passphrase one character longer gives a different key, and
        // decrypting with it must throw.
        val otherKey = EncryptionManager.deriveKey("open sesame!", salt)
        val encrypted = EncryptionManager.encrypt("hello", key)
        assertEquals("hello", EncryptionManager.decrypt(encrypted, EncryptionManager.deriveKey("open sesame", salt)))
        assertThrows(Exception::class.java) { EncryptionManager.decrypt(encrypted, otherKey) }
        // Text without the separator fails with IllegalArgumentException, not a crypto error.
        assertThrows(IllegalArgumentException::class.java) { EncryptionManager.decrypt("no separator", key) }

        val verifier = EncryptionManager.createVerifier(key)
        assertTrue(EncryptionManager.verifyPassphrase(verifier, key))
        assertFalse(EncryptionManager.verifyPassphrase(verifier, otherKey))
        // A malformed verifier gives false rather than throwing.
        assertFalse(EncryptionManager.verifyPassphrase("a:b:c", key))
    }

    @Test
    fun clipExpiresTenMinutesAfterCreationUnlessPinned() {
        val clip = ClipItem(createdAt = 1_000_000)
        // Expiry is createdAt + 600,000 ms: 1,000,000 + 600,000 = 1,600,000, and it is inclusive
        // at that instant.
        assertFalse(clip.isExpired(now = 1_599_999))
        assertTrue(clip.isExpired(now = 1_600_000))
        // 1,600,000 − 1,540,001 = 59,999 ms, which rounds down to 59 seconds.
        assertEquals(59, clip.calculateRemainingSeconds(now = 1_540_001))
        assertEquals(0, clip.calculateRemainingSeconds(now = 1_700_000))
        assertFalse(clip.copy(pinned = true).isExpired(now = 9_000_000))
        // An explicit expiresAt replaces the ten-minute rule and is also inclusive.
        assertTrue(clip.copy(expiresAt = 1_100_000).isExpired(now = 1_100_000))
    }
}
