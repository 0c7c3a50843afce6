/*
 * Each reader wraps the plain Bundle getter in runCatching, so exceptions become the fallback
 * value rather than reaching the caller.
 */
package app.util

import android.os.Bundle

// Bundle 安全读取：读取时抛出异常则返回默认值或 null。

fun Bundle.getIntSafely(key: String, default: Int = 0): Int = runCatching { getInt(key, default) }.getOrDefault(default)

fun Bundle.getLongArraySafely(key: String): LongArray? = runCatching { getLongArray(key) }.getOrNull()

/**
 * A missing key also yields the default, because getLong is given it too.
 */
fun Bundle.getLongSafely(key: String, default: Long = 0): Long = runCatching { getLong(key, default) }.getOrDefault(default)

fun Bundle.getStringArrayListSafely(key: String): ArrayList<String>? = runCatching { getStringArrayList(key) }.getOrNull()

fun Bundle.getStringSafely(key: String): String? = runCatching { getString(key) }.getOrNull()
