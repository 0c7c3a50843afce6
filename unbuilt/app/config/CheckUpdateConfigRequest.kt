/*
 * Carries a list of config items, a product id, a SystemCondition and a string map of custom
 * parameters under tags 1 to 4 of a message object. The nested CheckUpdateConfigRequestAdapter,
 * held as ADAPTER, rebuilds a request from a reader in c. In f and j it visits the same four tags
 * in order, handing items to CheckUpdateConfigItem.ADAPTER and the condition to
 * SystemCondition.ADAPTER.
 */
package app.config

import com.heytap.nearx.protobuff.wire.a_2
import com.heytap.nearx.protobuff.wire.b_2
import com.heytap.nearx.protobuff.wire.e_2
import com.heytap.nearx.protobuff.wire.f_2
import com.heytap.nearx.protobuff.wire.g_2
import java.io.IOException
import okio.ByteString

class CheckUpdateConfigRequest(val itemList: List<CheckUpdateConfigItem> = emptyList(), val productId: String? = null, val systemCondition: SystemCondition? = null, customParams: Map<String, String>, unknownFields: ByteString = ByteString.EMPTY) : b_2<CheckUpdateConfigRequest>(ADAPTER, unknownFields) {
   /**
    * Unlike the other fields, customParams has no default, so every caller must pass a map,
    * possibly an empty one.
    */
   val customParams: Map<String, String>

   init {
      this.customParams = customParams
   }

   public override fun equals(other: Any?): Boolean {
      if (other === this) {
         return true
      } else if (other !is CheckUpdateConfigRequest) {
         return false
      } else {
         val request: CheckUpdateConfigRequest = other
         // List and map equality go by contents, so a decoded request holding an ArrayList and a
         // LinkedHashMap equals one built from emptyList() or another Map with the same entries;
         // map order is ignored.
         return ((this.d() == request.d()) && this.itemList == request.itemList && this.productId == request.productId && this.systemCondition == request.systemCondition && this.customParams == request.customParams)
      }
   }

   public override fun hashCode(): Int {
      // f caches the computed hash; 0 means it has not been computed yet
      var result: Int = this.f
      if (result == 0) {
         result = this.itemList.hashCode() * 37 + (this.productId?.hashCode() ?: 0)
         // Fields fold as ((itemList*37 + productId)*37 + systemCondition)*37 + customParams; with
         // all defaults and an empty map that is ((1*37+0)*37+0)*37+0 = 50653, since an empty list
         // hashes to 1 and an empty map to 0.
         result = (result * 37 + (this.systemCondition?.hashCode() ?: 0)) * 37 + this.customParams.hashCode()
         this.f = result
      }

      return result
   }

   public override fun toString(): String {
      val parts = ArrayList<String>()
      if (!this.itemList.isEmpty()) {
         parts.add("item_list=" + this.itemList)
      }

      if (this.productId != null) {
         parts.add("product_id=" + this.productId)
      }

      if (this.systemCondition != null) {
         parts.add("system_condition=" + this.systemCondition)
      }

      if (!this.customParams.isEmpty()) {
         parts.add("custom_params=" + this.customParams)
      }

      return parts.joinToString(", ", "CheckUpdateConfigRequest{", "}")
   }

   companion object {
      @JvmField
      val ADAPTER: e_2<CheckUpdateConfigRequest> = CheckUpdateConfigRequestAdapter(a_2.LENGTH_DELIMITED, javaClass)
   }

   class CheckUpdateConfigRequestAdapter(fieldEncoding: a_2, type: Class<*>) : e_2<CheckUpdateConfigRequest>(fieldEncoding, type) {
      private val customParamsAdapter: e_2<Map<String, String>>

      init {
         // Built once per adapter and reused by c, f and j for tag 4.
         this.customParamsAdapter = e_2.m(e_2.q, e_2.q)
      }

      @Throws(IOException::class)
      override fun c(reader: f_2): CheckUpdateConfigRequest {
         val itemList = ArrayList<CheckUpdateConfigItem>()
         var productId: String? = null
         var systemCondition: SystemCondition? = null
         val customParams = LinkedHashMap<String, String>()
         val unknownFields: ByteString = ProtoUtils.forEachTag(reader) { tag ->
            when (tag) {
               // Each tag 1 adds one item, so items keep the order in which they were read.
               1 -> itemList.add(CheckUpdateConfigItem.ADAPTER.c(reader))
               2 -> {
                  productId = e_2.q.c(reader)
               }
               3 -> {
                  systemCondition = SystemCondition.ADAPTER.c(reader)
               }
               // Every tag 4 merges into one LinkedHashMap, so a key seen again takes its latest
               // value while keeping its first position.
               4 -> customParams.putAll(this.customParamsAdapter.c(reader))
               else -> ProtoUtils.readUnknownField(reader, tag)
            }
         }
         return CheckUpdateConfigRequest(itemList, productId, systemCondition, customParams, unknownFields)
      }

      @Throws(IOException::class)
      override fun f(writer: g_2, value: CheckUpdateConfigRequest) {
         CheckUpdateConfigItem.ADAPTER.a().i(writer, 1, value.itemList)
         e_2.q.i(writer, 2, value.productId)
         SystemCondition.ADAPTER.i(writer, 3, value.systemCondition)
         this.customParamsAdapter.i(writer, 4, value.customParams)
         writer.k(value.d())
      }

      override fun j(value: CheckUpdateConfigRequest): Int {
         return (CheckUpdateConfigItem.ADAPTER.a().k(1, value.itemList) + e_2.q.k(2, value.productId) + SystemCondition.ADAPTER.k(3, value.systemCondition) + this.customParamsAdapter.k(4, value.customParams) + UnknownFieldsUtils.sizeOf(value.d()))
      }
   }
}
