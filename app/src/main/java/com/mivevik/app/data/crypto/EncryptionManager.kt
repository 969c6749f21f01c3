package com.mivevik.app.data.crypto

import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.SecretKey
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec

/**
 * Lớp tiện ích quản lý mã hóa và giải mã AES-GCM, cùng logic dẫn xuất khóa PBKDF2.
 */
object EncryptionManager {

    private const val PBKDF2_ALGORITHM = "PBKDF2WithHmacSHA256"
    private const val PBKDF2_ITERATIONS = 100_000
    private const val AES_KEY_SIZE_BITS = 256

    private const val CIPHER_ALGORITHM = "AES/GCM/NoPadding"
    private const val GCM_TAG_SIZE_BITS = 128
    private const val GCM_IV_SIZE_BYTES = 12 // IV chuẩn cho GCM là 12 bytes (96 bits)
    private const val AES_KEY_ALGORITHM = "AES"

    private val secureRandom = SecureRandom()

    // Dùng java.util.Base64 dự phòng khi android.util.Base64 không khả dụng
    private fun encodeBase64(bytes: ByteArray): String {
        // On a plain JVM, as in unit tests, android.util.Base64 is not implemented;
        // java.util.Base64 yields the same unwrapped standard alphabet.
        return try {
            android.util.Base64.encodeToString(bytes, android.util.Base64.NO_WRAP)
        } catch (t: Throwable) {
            java.util.Base64.getEncoder().encodeToString(bytes)
        }
    }

    private fun decodeBase64(base64: String): ByteArray {
        return try {
            android.util.Base64.decode(base64, android.util.Base64.NO_WRAP)
        } catch (t: Throwable) {
            java.util.Base64.getDecoder().decode(base64)
        }
    }

    /**
     * Sinh chuỗi muối (salt) ngẫu nhiên 16 bytes và trả về định dạng Base64.
     */
    fun generateSalt(): String {
        val salt = ByteArray(16)
        secureRandom.nextBytes(salt)
        return encodeBase64(salt)
    }

    /**
     * Dẫn xuất khóa AES 256-bit từ passphrase và salt đã cho thông qua thuật toán PBKDF2.
     * @return SecretKey dùng cho mã hóa/giải mã AES.
     */
    fun deriveKey(passphrase: String, saltBase64: String): SecretKey {
        val salt = decodeBase64(saltBase64)
        val passphraseChars = passphrase.toCharArray()
        
        // The same passphrase and salt always give the same 32-byte key, so devices sharing both
        // derive matching keys; 100,000 rounds make each guess costly.
        val keySpec = PBEKeySpec(passphraseChars, salt, PBKDF2_ITERATIONS, AES_KEY_SIZE_BITS)
        val factory = SecretKeyFactory.getInstance(PBKDF2_ALGORITHM)
        val derivedBytes = factory.generateSecret(keySpec).encoded
        
        return SecretKeySpec(derivedBytes, AES_KEY_ALGORITHM)
    }

    /**
     * Chuyển khóa AES sang định dạng Base64 string.
     */
    fun secretKeyToBase64(secretKey: SecretKey): String {
        return encodeBase64(secretKey.encoded)
    }

    /**
     * Khôi phục khóa AES từ định dạng Base64 string.
     */
    fun secretKeyFromBase64(base64Key: String): SecretKey {
        val keyBytes = decodeBase64(base64Key)
        // The byte count picks AES-128, 192 or 256; a wrong length fails at cipher.init, not here.
        return SecretKeySpec(keyBytes, AES_KEY_ALGORITHM)
    }

    /**
     * Mã hóa chuỗi văn bản thuần sử dụng mã hóa AES-GCM.
     * Format trả về: "ivBase64:ciphertextBase64"
     */
    fun encrypt(text: String, secretKey: SecretKey): String {
        // GCM must never reuse an IV with the same key, so every call draws a fresh random 12-byte
        // IV.
        val iv = ByteArray(GCM_IV_SIZE_BYTES)
        secureRandom.nextBytes(iv)

        val cipher = Cipher.getInstance(CIPHER_ALGORITHM)
        val gcmSpec = GCMParameterSpec(GCM_TAG_SIZE_BITS, iv)
        cipher.init(Cipher.ENCRYPT_MODE, secretKey, gcmSpec)

        val ciphertext = cipher.doFinal(text.toByteArray(Charsets.UTF_8))
        
        val ivBase64 = encodeBase64(iv)
        val ciphertextBase64 = encodeBase64(ciphertext)
        
        // Base64 never contains ':', so decrypt gets exactly two parts. For "hello": 16 IV chars,
        // then 5 bytes plus the 16-byte tag make 21 bytes, written as 28 chars.
        return "$ivBase64:$ciphertextBase64"
    }

    /**
     * Giải mã chuỗi ciphertext (ivBase64:ciphertextBase64) sử dụng mã hóa AES-GCM.
     */
    fun decrypt(encryptedText: String, secretKey: SecretKey): String {
        val parts = encryptedText.split(":")
        if (parts.size != 2) {
            throw IllegalArgumentException("Định dạng bản mã không hợp lệ, yêu cầu ivBase64:ciphertextBase64")
        }
        
        val iv = decodeBase64(parts[0])
        val ciphertext = decodeBase64(parts[1])

        val cipher = Cipher.getInstance(CIPHER_ALGORITHM)
        val gcmSpec = GCMParameterSpec(GCM_TAG_SIZE_BITS, iv)
        cipher.init(Cipher.DECRYPT_MODE, secretKey, gcmSpec)

        // A wrong key or an altered IV or ciphertext fails the tag check here and throws instead
        // of returning garbage.
        val plaintextBytes = cipher.doFinal(ciphertext)
        return String(plaintextBytes, Charsets.UTF_8)
    }

    /**
     * Thông điệp xác thực (Verifier Plaintext) dùng để kiểm tra mật khẩu đúng/sai.
     */
    const val VERIFIER_PLAINTEXT = "SYNC_CLIPBOARD_VERIFIED_V1"

    /**
     * Tạo chuỗi mã hóa kiểm chứng (Verifier) từ VERIFIER_PLAINTEXT với key đã dẫn xuất.
     */
    fun createVerifier(secretKey: SecretKey): String {
        return encrypt(VERIFIER_PLAINTEXT, secretKey)
    }

    /**
     * Xác thực xem chuỗi mật khẩu hiện tại có đúng hay không bằng cách giải mã verifier thử.
     */
    fun verifyPassphrase(verifier: String, secretKey: SecretKey): Boolean {
        // Malformed input and a wrong key both end in an exception, so either yields false.
        return try {
            decrypt(verifier, secretKey) == VERIFIER_PLAINTEXT
        } catch (e: Exception) {
            false
        }
    }
}
