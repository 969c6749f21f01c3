/*
 * Stand-in for the device's Android Keystore, which Robolectric does not have (see README.md): a JCA provider
 * named "AndroidKeyStore" with an in-memory KeyStore and an AES KeyGenerator that takes a KeyGenParameterSpec,
 * so MasterKey and EncryptedSharedPreferences run as on a device. The start command and the tests install it.
 */
package com.mivevik.stubs

import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGenerator
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey

object AndroidKeyStoreProvider {
    const val NAME = "AndroidKeyStore"
    internal val keys = ConcurrentHashMap<String, Key>()

    fun install() {
        if (Security.getProvider(NAME) != null) return
        Security.addProvider(object : Provider(NAME, "1.0", "in-memory Android Keystore") {
            init {
                put("KeyStore.$NAME", KeyStoreSpiImpl::class.java.name)
                put("KeyGenerator.AES", AesKeyGeneratorSpi::class.java.name)
            }
        })
    }
}

class KeyStoreSpiImpl : KeyStoreSpi() {
    private val keys get() = AndroidKeyStoreProvider.keys
    override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]
    override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
    override fun engineGetCertificate(alias: String): Certificate? = null
    /**
     * Gives the time of the call, where the Android Keystore gives the time the entry was made.
     */
    override fun engineGetCreationDate(alias: String): Date? = if (keys.containsKey(alias)) Date() else null
    override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) { keys[alias] = key }
    override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) = throw UnsupportedOperationException()
    override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()
    override fun engineDeleteEntry(alias: String) { keys.remove(alias) }
    override fun engineAliases(): Enumeration<String> = Collections.enumeration(keys.keys.toList())
    override fun engineContainsAlias(alias: String) = keys.containsKey(alias)
    override fun engineSize() = keys.size
    override fun engineIsKeyEntry(alias: String) = keys.containsKey(alias)
    override fun engineIsCertificateEntry(alias: String) = false
    override fun engineGetCertificateAlias(cert: Certificate): String? = null
    override fun engineStore(stream: OutputStream?, password: CharArray?) {}
    override fun engineLoad(stream: InputStream?, password: CharArray?) {}
}

class AesKeyGeneratorSpi : KeyGeneratorSpi() {
    private val delegate = KeyGenerator.getInstance("AES", "SunJCE")
    private var alias: String? = null

    override fun engineInit(random: SecureRandom?) = delegate.init(256)
    override fun engineInit(keysize: Int, random: SecureRandom?) = delegate.init(keysize)

    /** The spec is android.security.keystore.KeyGenParameterSpec, read reflectively: it may come from any Robolectric sandbox. */
    override fun engineInit(params: AlgorithmParameterSpec, random: SecureRandom?) {
        // Only alias and size are read; purposes, block modes and paddings in the spec go
        // unenforced, unlike the Android Keystore.
        alias = params.javaClass.getMethod("getKeystoreAlias").invoke(params) as String
        val size = params.javaClass.getMethod("getKeySize").invoke(params) as Int
        delegate.init(if (size > 0) size else 256)
    }

    /**
     * An ordinary SunJCE key whose bytes can be read, whereas Android Keystore keys expose no
     * encoded form.
     */
    override fun engineGenerateKey(): SecretKey = delegate.generateKey().also { key -> alias?.let { AndroidKeyStoreProvider.keys[it] = key } }
}
