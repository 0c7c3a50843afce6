/*
 * Holds an error code, a list of ConfigItemSpec entries, a product id and a product maximum
 * version under tags 1 to 4 of a message object. The companion ADAPTER rebuilds a response in c by
 * walking the reader's tags and reads list entries through ConfigItemSpec.ADAPTER. In f and j it
 * visits the four fields in tag order before handling d(). equals, hashCode and toString all use
 * the same four fields.
 */
package app.config

import com.heytap.nearx.protobuff.wire.a_2
import com.heytap.nearx.protobuff.wire.b_2
import com.heytap.nearx.protobuff.wire.e_2
import com.heytap.nearx.protobuff.wire.f_2
import com.heytap.nearx.protobuff.wire.g_2
import java.io.IOException
import okio.ByteString

class CheckUpdateConfigResponse(val errorCode: Int? = null, val itemList: List<ConfigItemSpec> = emptyList(), val productId: String? = null, val productMaxVersion: Int? = null, unknownFields: ByteString = ByteString.EMPTY) : b_2<CheckUpdateConfigResponse>(ADAPTER, unknownFields) {
   public override fun equals(other: Any?): Boolean {
      if (other === this) {
         return true
      } else if (other !is CheckUpdateConfigResponse) {
         return false
      } else {
         val response: CheckUpdateConfigResponse = other
         // errorCode and productMaxVersion are nullable Ints, so an absent field only equals
         // another absent one, not 0.
         return ((this.d() == response.d()) && this.errorCode == response.errorCode && this.itemList == response.itemList && this.productId == response.productId && this.productMaxVersion == response.productMaxVersion)
      }
   }

   public override fun hashCode(): Int {
      // f caches the computed hash; 0 means it has not been computed yet
      var result: Int = this.f
      if (result == 0) {
         // With errorCode 1 and everything else empty or null, this gives ((1*37+1)*37+0)*37+0 =
         // 52022, since an empty list hashes to 1.
         result = ((this.errorCode?.hashCode() ?: 0) * 37 + this.itemList.hashCode()) * 37 + (this.productId?.hashCode() ?: 0)
         result = result * 37 + (this.productMaxVersion?.hashCode() ?: 0)
         this.f = result
      }

      return result
   }

   public override fun toString(): String {
      val parts = ArrayList<String>()
      if (this.errorCode != null) {
         parts.add("error_code=" + this.errorCode)
      }

      // An empty list is left out, so a response with no fields set prints
      // CheckUpdateConfigResponse{}.
      if (!this.itemList.isEmpty()) {
         parts.add("item_list=" + this.itemList)
      }

      if (this.productId != null) {
         parts.add("product_id=" + this.productId)
      }

      if (this.productMaxVersion != null) {
         parts.add("product_max_version=" + this.productMaxVersion)
      }

      return parts.joinToString(", ", "CheckUpdateConfigResponse{", "}")
   }

   companion object {
      @JvmField
      val ADAPTER: e_2<CheckUpdateConfigResponse> = object : e_2<CheckUpdateConfigResponse>(a_2.LENGTH_DELIMITED, javaClass) {
         @Throws(IOException::class)
         override fun c(reader: f_2): CheckUpdateConfigResponse {
            var errorCode: Int? = null
            // Starts empty and gains one ConfigItemSpec per tag 2, in read order; with no tag 2
            // the response gets an empty list.
            val itemList = ArrayList<ConfigItemSpec>()
            var productId: String? = null
            var productMaxVersion: Int? = null
            // Unmatched tags go to ProtoUtils.readUnknownField, and the ByteString that forEachTag
            // returns becomes the response's unknownFields.
            val unknownFields: ByteString = ProtoUtils.forEachTag(reader) { tag ->
               when (tag) {
                  1 -> {
                     errorCode = e_2.e.c(reader)
                  }
                  2 -> itemList.add(ConfigItemSpec.ADAPTER.c(reader))
                  3 -> {
                     productId = e_2.q.c(reader)
                  }
                  4 -> {
                     // Like the other single-valued fields, a repeated tag 4 keeps only the last
                     // value read.
                     productMaxVersion = e_2.e.c(reader)
                  }
                  else -> ProtoUtils.readUnknownField(reader, tag)
               }
            }
            return CheckUpdateConfigResponse(errorCode, itemList, productId, productMaxVersion, unknownFields)
         }

         @Throws(IOException::class)
         override fun f(writer: g_2, value: CheckUpdateConfigResponse) {
            e_2.e.i(writer, 1, value.errorCode)
            ConfigItemSpec.ADAPTER.a().i(writer, 2, value.itemList)
            e_2.q.i(writer, 3, value.productId)
            e_2.e.i(writer, 4, value.productMaxVersion)
            writer.k(value.d())
         }

         override fun j(value: CheckUpdateConfigResponse): Int {
            return (e_2.e.k(1, value.errorCode) + ConfigItemSpec.ADAPTER.a().k(2, value.itemList) + e_2.q.k(3, value.productId) + e_2.e.k(4, value.productMaxVersion) + UnknownFieldsUtils.sizeOf(value.d()))
         }
      }
   }
}
