// Device stand-in (not part of the app): a JCA provider named "AndroidKeyStore" for Robolectric,
// which has none. It holds the AES keys its KeyGenerator makes in memory under their alias, and in a
// file when given one (the start's --data), as a device keeps them across restarts; the encryption
// itself is the JDK's real AES/GCM. Installed by the start and by tests, never by the app.
// It touches no Android class directly (the KeyGenParameterSpec is read by reflection), so it can be
// installed before Robolectric creates the application, from any class loader.
package ai.garletro.tv.device

import java.io.File
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Base64
import java.util.Collections
import java.util.Date
import java.util.Properties
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGenerator
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

object AndroidKeyStoreStandIn {
    /** The keys of the installed provider, by alias. */
    val keys = ConcurrentHashMap<String, SecretKey>()

    /** The file the keys are kept in, if any. */
    private var file: File? = null

    /** Puts a fresh provider in place of any earlier one, holding the keys kept in [file] (empty without). */
    fun install(file: File? = null) {
        keys.clear()
        this.file = file
        if (file != null && file.isFile) {
            val kept = Properties().apply { file.inputStream().use { load(it) } }
            kept.stringPropertyNames().forEach { keys[it] = SecretKeySpec(Base64.getDecoder().decode(kept.getProperty(it)), "AES") }
        }
        Security.removeProvider(NAME)
        Security.addProvider(StandInProvider())
    }

    /** Writes the keys to the file, if one was given. */
    private fun keep() {
        val file = file ?: return
        file.absoluteFile.parentFile?.mkdirs()
        val kept = Properties().also { kept -> keys.forEach { (alias, key) -> kept.setProperty(alias, Base64.getEncoder().encodeToString(key.encoded)) } }
        file.outputStream().use { kept.store(it, "AndroidKeyStore stand-in: AES keys by alias") }
    }

    private const val NAME = "AndroidKeyStore"

    private class StandInProvider : Provider(NAME, "1.0", "AndroidKeyStore stand-in") {
        init {
            putService(object : Service(this, "KeyStore", NAME, StoreSpi::class.java.name, null, null) {
                override fun newInstance(constructorParameter: Any?): Any = StoreSpi()
            })
            putService(object : Service(this, "KeyGenerator", "AES", GeneratorSpi::class.java.name, null, null) {
                override fun newInstance(constructorParameter: Any?): Any = GeneratorSpi()
            })
        }
    }

    private class GeneratorSpi : KeyGeneratorSpi() {
        private var alias: String? = null
        private var size = 256

        /**
         * The real AndroidKeyStore KeyGenerator throws without a KeyGenParameterSpec; this one
         * accepts it and keeps the key under no alias.
         */
        override fun engineInit(random: SecureRandom?) = Unit
        override fun engineInit(keysize: Int, random: SecureRandom?) { size = keysize }
        override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) {
            // android.security.keystore.KeyGenParameterSpec
            val spec = params ?: throw java.security.InvalidAlgorithmParameterException("KeyGenParameterSpec required")
            // Only the alias and key size are read; the block modes, padding and other limits the
            // real keystore enforces are ignored.
            alias = spec.javaClass.getMethod("getKeystoreAlias").invoke(spec) as String
            (spec.javaClass.getMethod("getKeySize").invoke(spec) as Int).let { if (it > 0) size = it }
        }

        override fun engineGenerateKey(): SecretKey {
            // Unlike real keystore keys, this key's encoded bytes are readable.
            val key = KeyGenerator.getInstance("AES", "SunJCE").apply { init(size) }.generateKey()
            alias?.let { keys[it] = key; keep() }
            return key
        }
    }

    private class StoreSpi : KeyStoreSpi() {
        override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]
        override fun engineGetCertificateChain(alias: String?): Array<Certificate>? = null
        override fun engineGetCertificate(alias: String?): Certificate? = null
        override fun engineGetCreationDate(alias: String?): Date? = null
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) {
            keys[alias] = key as SecretKey
            keep()
        }
        override fun engineSetKeyEntry(alias: String?, key: ByteArray?, chain: Array<out Certificate>?) =
            throw UnsupportedOperationException()
        override fun engineSetCertificateEntry(alias: String?, cert: Certificate?) =
            throw UnsupportedOperationException()
        override fun engineDeleteEntry(alias: String) { keys.remove(alias); keep() }
        override fun engineAliases(): java.util.Enumeration<String> = Collections.enumeration(keys.keys.toList())
        override fun engineContainsAlias(alias: String): Boolean = keys.containsKey(alias)
        override fun engineSize(): Int = keys.size
        override fun engineIsKeyEntry(alias: String): Boolean = keys.containsKey(alias)
        override fun engineIsCertificateEntry(alias: String?): Boolean = false
        override fun engineGetCertificateAlias(cert: Certificate?): String? = null
        override fun engineStore(stream: OutputStream?, password: CharArray?) = Unit
        override fun engineLoad(stream: InputStream?, password: CharArray?) = Unit
    }
}
