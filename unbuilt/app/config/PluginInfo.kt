/*
 * Holds one plugin's name, md5, size and path as a message with tags 1 to 4, and keeps any tags it
 * does not recognise. The ADAPTER reads, writes and sizes the message. Its writer and size methods
 * must visit the same fields with the same tags, or the computed length will not match the written
 * bytes.
 */
package app.config

import com.heytap.nearx.protobuff.wire.a_2
import com.heytap.nearx.protobuff.wire.b_2
import com.heytap.nearx.protobuff.wire.e_2
import com.heytap.nearx.protobuff.wire.f_2
import com.heytap.nearx.protobuff.wire.g_2
import okio.ByteString

class PluginInfo(
        val pluginName: String? = null,
        val md5: String? = null,
        val size: Long? = null,
        val path: String? = null,
        unknownFields: ByteString = ByteString.EMPTY
) : b_2<PluginInfo>(ADAPTER, unknownFields) {
    /**
     * When no unknownFields argument is given, the copy reuses this instance's d() value, so
     * unrecognised tags survive the copy.
     */
    fun copy(
            pluginName: String? = this.pluginName,
            md5: String? = this.md5,
            size: Long? = this.size,
            path: String? = this.path,
            unknownFields: ByteString = d()
    ): PluginInfo {
        return PluginInfo(pluginName, md5, size, path, unknownFields)
    }

    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is PluginInfo) return false
        // d() is compared along with the four fields, yet hashCode leaves it out. Equal objects
        // still hash alike, but objects that differ only in d() collide.
        return d() == other.d() && pluginName == other.pluginName && md5 == other.md5 && size == other.size &&
                path == other.path
    }

    /**
     * With only size = 5L set, the steps give 0, then 5 (Long 5 hashes to 5), then 185. A result
     * of 0, such as all fields null, is never seen as cached and is worked out again on every
     * call.
     */
    override fun hashCode(): Int {
        // Computed once and cached in the base message's hash field
        var result = f
        if (result == 0) {
            result = pluginName?.hashCode() ?: 0
            result = result * 37 + (md5?.hashCode() ?: 0)
            result = result * 37 + (size?.hashCode() ?: 0)
            result = result * 37 + (path?.hashCode() ?: 0)
            f = result
        }
        return result
    }

    /**
     * Null fields are left out, so an instance with every field null prints "PluginInfo{}".
     */
    override fun toString(): String {
        return mutableListOf<String>().apply {
            if (pluginName != null) add("pluginName=" + pluginName)
            if (md5 != null) add("md5=" + md5)
            if (size != null) add("size=" + size)
            if (path != null) add("path=" + path)
        }.joinToString(", ", "PluginInfo{", "}")
    }

    companion object {
        @JvmField
        val ADAPTER: e_2<PluginInfo> = object : e_2<PluginInfo>(
                a_2.LENGTH_DELIMITED,
                Companion::class.java
        ) {
            override fun c(reader: f_2): PluginInfo {
                var pluginName: String? = null
                var md5: String? = null
                var size: Long? = null
                var path: String? = null
                // Tags outside 1 to 4 go to readUnknownField. If a tag repeats, the last value
                // read wins. A missing tag leaves its field null.
                val unknownFields = reader.forEachTag { tag ->
                    when (tag) {
                        1 -> pluginName = q.c(reader)
                        2 -> md5 = q.c(reader)
                        3 -> size = k.c(reader)
                        4 -> path = q.c(reader)
                        else -> reader.readUnknownField(tag)
                    }
                }
                return PluginInfo(
                        pluginName = pluginName,
                        md5 = md5,
                        size = size,
                        path = path,
                        unknownFields = unknownFields
                )
            }

            // The String fields go through q and the Long through k, in tag order, and d() is
            // written last.
            override fun f(writer: g_2, value: PluginInfo) {
                q.i(writer, 1, value.pluginName)
                q.i(writer, 2, value.md5)
                k.i(writer, 3, value.size)
                q.i(writer, 4, value.path)
                writer.k(value.d())
            }

            // This mirrors f term for term. A field added to one of them must be added to the
            // other.
            override fun j(value: PluginInfo): Int {
                var size = 0
                size += q.k(1, value.pluginName)
                size += q.k(2, value.md5)
                size += k.k(3, value.size)
                size += q.k(4, value.path)
                size += value.d().byteCount()
                return size
            }
        }
    }
}
