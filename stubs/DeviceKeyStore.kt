/*
 * Host stand-in for the device key store: a JCA provider registered as "AndroidKeyStore" that
 * keeps its AES keys in memory, so that EncryptedSharedPreferences runs unchanged under
 * Robolectric (which has no key store). DriverTestRunner registers it before the app starts.
 */
package stubs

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
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec
import org.robolectric.RobolectricTestRunner

class DeviceKeyStore : Provider("AndroidKeyStore", "1.0", "in-memory device key store stand-in") {
    init {
        put("KeyStore.AndroidKeyStore", Store::class.java.name)
        put("KeyGenerator.AES", AesGenerator::class.java.name)
    }

    class Store : KeyStoreSpi() {
        override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
        override fun engineGetCertificate(alias: String): Certificate? = null
        override fun engineGetCreationDate(alias: String): Date? = if (keys.containsKey(alias)) Date() else null
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) {
            keys[alias] = key as SecretKey
        }
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) =
            throw UnsupportedOperationException()
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()
        override fun engineDeleteEntry(alias: String) { keys.remove(alias) }
        override fun engineAliases(): java.util.Enumeration<String> = Collections.enumeration(keys.keys.toList())
        override fun engineContainsAlias(alias: String) = keys.containsKey(alias)
        override fun engineSize() = keys.size
        override fun engineIsKeyEntry(alias: String) = keys.containsKey(alias)
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
        override fun engineStore(stream: OutputStream?, password: CharArray?) = Unit
        override fun engineLoad(stream: InputStream?, password: CharArray?) = Unit
    }

    /** Reads alias and size from the app's KeyGenParameterSpec (loaded in Robolectric's sandbox). */
    class AesGenerator : KeyGeneratorSpi() {
        private var alias = ""
        private var size = 256
        private var random = SecureRandom()

        override fun engineInit(random: SecureRandom) { this.random = random }
        override fun engineInit(size: Int, random: SecureRandom) { this.size = size; this.random = random }
        /**
         * Reads only the alias and the key size from the spec, so purposes, block modes and
         * paddings are not enforced here, unlike the Android key store, which refuses any use the
         * spec did not allow.
         */
        override fun engineInit(params: AlgorithmParameterSpec, random: SecureRandom?) {
            alias = params.javaClass.getMethod("getKeystoreAlias").invoke(params) as String
            size = params.javaClass.getMethod("getKeySize").invoke(params) as Int
        }

        /**
         * The key is a plain SecretKeySpec whose bytes can be read back, unlike Android key store
         * keys, which expose no key material.
         */
        override fun engineGenerateKey(): SecretKey =
            SecretKeySpec(ByteArray(size / 8).also { random.nextBytes(it) }, "AES").also { keys[alias] = it }
    }

    companion object {
        private val keys = ConcurrentHashMap<String, SecretKey>()
    }
}

/** Robolectric, with the device key store in place before the Application runs. */
class DriverTestRunner(testClass: Class<*>) : RobolectricTestRunner(testClass) {
    init {
        if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(DeviceKeyStore())
    }
}
