/*
 * Carries one config entry as a message object, with a code under tag 1 and a version under tag 2,
 * and shares one ADAPTER through its companion. The adapter's c rebuilds an item by walking the
 * reader's tags. Its f and j visit the two fields in tag order before handling d(), which equals
 * and hashCode also compare.
 */
package app.config

import com.heytap.nearx.protobuff.wire.a_2
import com.heytap.nearx.protobuff.wire.b_2
import com.heytap.nearx.protobuff.wire.e_2
import com.heytap.nearx.protobuff.wire.f_2
import com.heytap.nearx.protobuff.wire.g_2
import java.io.IOException
import okio.ByteString

class CheckUpdateConfigItem(val configCode: String? = null, val version: Int? = null, unknownFields: ByteString = ByteString.EMPTY) : b_2<CheckUpdateConfigItem>(ADAPTER, unknownFields) {
   override fun equals(other: Any?): Boolean {
      if (other === this) {
         return true
      } else if (other !is CheckUpdateConfigItem) {
         return false
      } else {
         val item: CheckUpdateConfigItem = other
         // Nullable fields compare with ==, so two items that both lack a version match on that
         // field.
         return ((this.d() == item.d()) && this.configCode == item.configCode && this.version == item.version)
      }
   }

   public override fun hashCode(): Int {
      // f caches the computed hash; 0 means it has not been computed yet
      var result: Int = this.f
      if (result == 0) {
         val configCode: String? = this.configCode
         val configCodeHash: Int
         if (configCode == null) {
            configCodeHash = 0
         } else {
            configCodeHash = configCode.hashCode()
         }

         // For configCode "a" (hash 97) and version 2 this gives 97*37+2 = 3591; with both fields
         // null it gives 0, so the check above runs again on the next call.
         result = configCodeHash * 37 + (this.version?.hashCode() ?: 0)
         this.f = result
      }

      return result
   }

   public override fun toString(): String {
      val parts = ArrayList<String>()
      if (this.configCode != null) {
         parts.add("config_code=" + this.configCode)
      }

      if (this.version != null) {
         parts.add("version=" + this.version)
      }

      return parts.joinToString(", ", "CheckUpdateConfigItem{", "}")
   }

   companion object {
      @JvmField
      val ADAPTER: e_2<CheckUpdateConfigItem> = object : e_2<CheckUpdateConfigItem>(a_2.LENGTH_DELIMITED, javaClass) {
         @Throws(IOException::class)
         override fun c(reader: f_2): CheckUpdateConfigItem {
            var configCode: String? = null
            var version: Int? = null
            // Unmatched tags go to ProtoUtils.readUnknownField, and the ByteString that forEachTag
            // returns becomes the item's unknownFields.
            val unknownFields: ByteString = ProtoUtils.forEachTag(reader) { tag ->
               when (tag) {
                  1 -> {
                     // A repeated tag 1 overwrites the earlier value, so the last one read wins; a
                     // tag that never appears leaves its field null.
                     configCode = e_2.q.c(reader)
                  }
                  2 -> {
                     version = e_2.e.c(reader)
                  }
                  else -> ProtoUtils.readUnknownField(reader, tag)
               }
            }
            return CheckUpdateConfigItem(configCode, version, unknownFields)
         }

         @Throws(IOException::class)
         override fun f(writer: g_2, value: CheckUpdateConfigItem) {
            e_2.q.i(writer, 1, value.configCode)
            e_2.e.i(writer, 2, value.version)
            writer.k(value.d())
         }

         override fun j(value: CheckUpdateConfigItem): Int {
            return (e_2.q.k(1, value.configCode) + e_2.e.k(2, value.version) + UnknownFieldsUtils.sizeOf(value.d()))
         }
      }
   }
}
