/*
 * Byte-array helpers for concatenation and AES encryption. getAESWithCBCPKCS5Padding fixes the
 * transformation and delegates to getAES, which derives a 16-byte key, encrypts with a fresh
 * random IV and pairs the ciphertext with the Base64 IV.
 */
package app.util

import app.track.LogContext
import app.track.TrackLogger
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

// 字节数组扩展：AES 加密、合并。

fun ByteArray.byteMerger(byte: ByteArray): ByteArray {
    // The receiver's bytes come first, then the argument's; 3 bytes plus 2 give a 5-byte array.
    val result = ByteArray(this.size + byte.size)
    System.arraycopy(this, 0, result, 0, this.size)
    System.arraycopy(byte, 0, result, this.size, byte.size)
    return result
}

// 返回密文和 Base64 编码的随机 IV；key 或数据为空时返回空结果，出错时返回 null
fun ByteArray.getAES(key: String, transformation: String): Pair<ByteArray, String>? =
    try {
        if (key.isEmpty() || this.isEmpty()) {
            Pair(ByteArray(0), "")
        } else {
            val cipher = Cipher.getInstance(transformation)
            val passwordIV = key.toByteArray()
            // 密钥取 key 的前 16 字节，不足补 0
            val keyspec = SecretKeySpec(ByteArray(16).apply {
                // The key text is encoded as UTF-8, so a 20-byte key is truncated to 16 bytes and
                // a 5-byte key leaves 11 trailing zeros.
                System.arraycopy(passwordIV, 0, this, 0, minOf(passwordIV.size, this.size))
            }, "AES")
            // 随机iv
            val iv = ByteArray(16)
            SecureRandom().nextBytes(iv)

            //指定加密的算法、使用的密钥、初始化向量
            cipher.init(Cipher.ENCRYPT_MODE, keyspec, IvParameterSpec(iv))

            val encrypted = cipher.doFinal(this)
            // IV 经 Base64 编码后返回
            Pair(encrypted, Base64Encoder.encode(iv))
        }
    } catch (e: Exception) {
        // Any failure, such as an unsupported transformation string, is logged and becomes null.
        TrackLogger.d(LogContext.context(), "TrackExt", "getAES， ${LogContext.describe(e)}")
        null
    }

fun ByteArray.getAESWithCBCPKCS5Padding(key: String): Pair<ByteArray, String>? =
    this.getAES(key, "AES/CBC/PKCS5Padding")
