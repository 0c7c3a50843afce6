/*
 * Encrypts and decrypts strings with AES in CTR mode without padding. The key is the first 16
 * UTF-8 bytes of a key string, zero-filled when shorter. Encryption puts a fresh random 16-byte IV
 * in front of the ciphertext and Base64-encodes the whole, and decryptWithBase64 in mode 1 splits
 * it apart again; other modes and the ISO-8859-1 path reuse the key bytes as the IV.
 * decryptWithFallback tries the Base64 path first and the ISO-8859-1 path only when that gives
 * null or empty. Crypto failures are logged and returned as null, not thrown.
 */
package app.track

import android.util.Base64
import java.nio.ByteBuffer
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * AES 加解密工具，兼容 AES/CTR 与 Base64/ISO-8859-1 双编码。
 */
object AesCipher {

    private val CHARSET_UTF_8 = Charsets.UTF_8

    private val CHARSET_ISO_8859_1 = Charsets.ISO_8859_1

    /**
     * 先按 Base64 解密，失败后再按 ISO-8859-1 兜底。
     */
    fun decryptWithFallback(source: String, key: String, fpsContext: Int): String? {
        // The mode is passed on unchanged, so only a value of 1 makes the Base64 path read the IV
        // from the payload.
        val base64Result = decryptWithBase64(source, key, fpsContext)
        // An empty key makes the Base64 path hand back a non-empty source as is, so that
        // undecrypted text is returned and the ISO path is never tried.
        return if (base64Result.isNullOrEmpty()) decryptWithIso(source, key) else base64Result
    }

    /**
     * Base64 解密；mode 为 1 时密文前 16 字节为 IV，否则以密钥作 IV。
     */
    fun decryptWithBase64(source: String?, key: String, mode: Int): String? {
        // Null input gives null, and an empty source or key returns the source undecrypted; only a
        // real attempt replaces it with the plaintext or with null.
        var result: String? = source
        if (source != null) {
            if (source.isNotEmpty() && key.isNotEmpty()) {
                val attempt = runCatching {
                    val bytes = key.toByteArray(CHARSET_UTF_8)
                    var ivBytes = ByteArray(16)
                    // Key bytes beyond 16 are dropped and shorter keys are zero-padded, e.g. key
                    // "abc" gives 3 key bytes followed by 13 zeros, so the key is always 128 bits.
                    val min = minOf(bytes.size, 16)
                    for (index in 0 until min) {
                        ivBytes[index] = bytes[index]
                    }
                    var input = Base64.decode(source, Base64.NO_WRAP)
                    // The key spec is built before ivBytes may be reassigned below; reassigning
                    // the variable points it at a new array and leaves the key as it is.
                    val secretKeySpec = SecretKeySpec(ivBytes, "AES")
                    if (mode == 1) {
                        // Mode 1 reads the layout written by encryptWithIv, where the first 16
                        // decoded bytes are the IV; a payload shorter than 16 bytes throws here
                        // and ends as null.
                        ivBytes = input.copyOfRange(0, 16)
                    }
                    if (mode == 1) {
                        input = input.copyOfRange(16, input.size)
                    }
                    val ivParameterSpec = IvParameterSpec(ivBytes)
                    val cipher = Cipher.getInstance("AES/CTR/NoPadding")
                    cipher.init(Cipher.DECRYPT_MODE, secretKeySpec, ivParameterSpec)
                    val original: ByteArray = cipher.doFinal(input)
                    String(original, CHARSET_UTF_8)
                }
                // Bad Base64, a short payload and cipher errors are all logged with their stack
                // trace and not rethrown.
                attempt.exceptionOrNull()?.let { e ->
                    LogHelper.getLogger().log(
                        "AESUtils",
                        "decryptWithBase64: error=${LogHelper.getStackTraceString(e)}"
                    )
                }
                result = attempt.getOrNull()
            }
        }
        return result
    }

    /**
     * ISO-8859-1 兜底解密（无填充）。
     */
    fun decryptWithIso(source: String, key: String): String? {
        var result: String? = source
        if (source.isNotEmpty()) {
            if (key.isNotEmpty()) {
                val attempt = runCatching {
                    // ISO-8859-1 maps each char from 0 to 255 to one byte, so the string is taken
                    // as raw ciphertext bytes.
                    val data = source.toByteArray(CHARSET_ISO_8859_1)
                    val cipher = Cipher.getInstance("AES/CTR/NoPadding")
                    val keyRaw = key.toByteArray(CHARSET_UTF_8)
                    val keyBytes = ByteArray(16)
                    val min = minOf(keyRaw.size, 16)
                    for (i in 0 until min) {
                        keyBytes[i] = keyRaw[i]
                    }
                    // On this path the padded key bytes serve as both key and IV.
                    cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(keyBytes, "AES"), IvParameterSpec(keyBytes))
                    val decrypted: ByteArray = cipher.doFinal(data)
                    // The plaintext is decoded as ISO-8859-1, not UTF-8, so each byte becomes one
                    // char.
                    String(decrypted, CHARSET_ISO_8859_1)
                }
                attempt.exceptionOrNull()?.let { e ->
                    LogHelper.getLogger().log(
                        "AESUtils",
                        "decryptWithISO8859: error=${LogHelper.getStackTraceString(e)}"
                    )
                }
                result = attempt.getOrNull()
            }
        }
        return result
    }

    /**
     * 按 Base64 加密，自动生成 IV。
     */
    fun encryptWithFallback(source: String, key: String): String? {
        val generateIv = generateIv()
        // Each call draws a new IV, so encrypting the same text twice gives different outputs.
        return encryptWithIv(source, key, generateIv)
    }

    /**
     * 按 Base64 加密（指定 IV）。
     */
    fun encryptWithIv(source: String, key: String, iv: ByteArray): String? {
        var result: String? = source
        if (source.isNotEmpty() && key.isNotEmpty()) {
            val attempt = runCatching {
                val bytes = key.toByteArray(CHARSET_UTF_8)
                val keyBytes = ByteArray(16)
                val min = minOf(bytes.size, 16)
                for (i in 0 until min) {
                    keyBytes[i] = bytes[i]
                }
                val secretKeySpec = SecretKeySpec(keyBytes, "AES")
                // For AES/CTR the IV must be 16 bytes; any other length makes init throw and the
                // method return null.
                val ivParameterSpec = IvParameterSpec(iv)
                val cipher = Cipher.getInstance("AES/CTR/NoPadding")
                cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec, ivParameterSpec)
                val encrypted: ByteArray = cipher.doFinal(source.toByteArray(CHARSET_UTF_8))
                // The output is the IV followed by the ciphertext, e.g. a 16-byte IV and 5
                // plaintext bytes give 21 bytes, which Base64-encode to 28 chars with no line
                // breaks.
                val buffer = ByteBuffer.allocate(iv.size + encrypted.size)
                buffer.put(iv)
                buffer.put(encrypted)
                Base64.encodeToString(buffer.array(), Base64.NO_WRAP)
            }
            attempt.exceptionOrNull()?.let { e ->
                LogHelper.getLogger().log(
                    "AESUtils",
                    "encryptWithBase64: error=${LogHelper.getStackTraceString(e)}"
                )
            }
            result = attempt.getOrNull()
        }
        return result
    }

    /**
     * 生成 16 字节随机 IV。
     */
    fun generateIv(): ByteArray {
        val ivBytes = ByteArray(16)
        // A new SecureRandom is created on each call and fills all 16 bytes.
        SecureRandom().nextBytes(ivBytes)
        return ivBytes
    }
}
