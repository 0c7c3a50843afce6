/*
 * Describes the system and build a request comes from: package, version, build, channel, platform
 * details, model, region and two integer flags, held as a message with tags 1 to 11. Unrecognised
 * tags are kept rather than dropped. The companion ADAPTER reads, writes and sizes it. A new field
 * must be added to the constructor, equals, hashCode, toString and all three adapter methods,
 * under a tag number not yet used.
 */
package app.config

import com.heytap.nearx.protobuff.wire.a_2
import com.heytap.nearx.protobuff.wire.b_2
import com.heytap.nearx.protobuff.wire.e_2
import com.heytap.nearx.protobuff.wire.f_2
import com.heytap.nearx.protobuff.wire.g_2
import okio.ByteString

/**
 * Every field is nullable and defaults to null, so an empty instance is valid and encodes only the
 * d() value.
 */
class SystemCondition(
		val packageName: String? = null,
		val versionCode: Int? = null,
		val buildNumber: String? = null,
		val channelId: String? = null,
		val platformBrand: String? = null,
		val platformOsVersion: String? = null,
		val platformAndroidVersion: Int? = null,
		val model: String? = null,
		val regionCode: String? = null,
		val adgModel: Int? = null,
		val preview: Int? = null,
		unknownFields: ByteString = ByteString.EMPTY
) : b_2<SystemCondition>(ADAPTER, unknownFields) {
	override fun equals(other: Any?): Boolean {
		if (other === this) return true
		if (other !is SystemCondition) return false
		// d() takes part here but not in hashCode, so two conditions that differ only in
		// unrecognised tags are unequal yet hash the same.
		return d() == other.d() && packageName == other.packageName && versionCode == other.versionCode &&
				buildNumber == other.buildNumber && channelId == other.channelId &&
				platformBrand == other.platformBrand && platformOsVersion == other.platformOsVersion &&
				platformAndroidVersion == other.platformAndroidVersion && model == other.model &&
				regionCode == other.regionCode && adgModel == other.adgModel && preview == other.preview
	}

	/**
	 * Int hashes equal their values. With only adgModel = 2 set, the result is 2 * 37 + 0 = 74,
	 * and with only preview = 1 set it is 1. An early field such as versionCode is multiplied by
	 * 37 nine more times, which overflows Int and wraps around without error.
	 */
	override fun hashCode(): Int {
		// Computed once and cached in the base message's hash field
		var result = f
		if (result == 0) {
			result = packageName?.hashCode() ?: 0
			result = result * 37 + (versionCode?.hashCode() ?: 0)
			result = result * 37 + (buildNumber?.hashCode() ?: 0)
			result = result * 37 + (channelId?.hashCode() ?: 0)
			result = result * 37 + (platformBrand?.hashCode() ?: 0)
			result = result * 37 + (platformOsVersion?.hashCode() ?: 0)
			result = result * 37 + (platformAndroidVersion?.hashCode() ?: 0)
			result = result * 37 + (model?.hashCode() ?: 0)
			result = result * 37 + (regionCode?.hashCode() ?: 0)
			result = result * 37 + (adgModel?.hashCode() ?: 0)
			result = result * 37 + (preview?.hashCode() ?: 0)
			f = result
		}
		return result
	}

	/**
	 * The labels use snake_case names, not the property names, and null fields are left out. An
	 * instance with only model set prints "SystemCondition{model=...}".
	 */
	override fun toString(): String {
		return mutableListOf<String>().apply {
			if (packageName != null) add("package_name=" + packageName)
			if (versionCode != null) add("version_code=" + versionCode)
			if (buildNumber != null) add("build_number=" + buildNumber)
			if (channelId != null) add("channel_id=" + channelId)
			if (platformBrand != null) add("platform_brand=" + platformBrand)
			if (platformOsVersion != null) add("platform_os_version=" + platformOsVersion)
			if (platformAndroidVersion != null) add("platform_android_version=" + platformAndroidVersion)
			if (model != null) add("model=" + model)
			if (regionCode != null) add("region_code=" + regionCode)
			if (adgModel != null) add("adg_model=" + adgModel)
			if (preview != null) add("preview=" + preview)
		}
				.joinToString(", ", "SystemCondition{", "}")
	}

	companion object {
		@JvmField
		val ADAPTER: e_2<SystemCondition> = object : e_2<SystemCondition>(
				a_2.LENGTH_DELIMITED,
				Companion::class.java
		) {
			override fun c(reader: f_2): SystemCondition {
				var packageName: String? = null
				var versionCode: Int? = null
				var buildNumber: String? = null
				var channelId: String? = null
				var platformBrand: String? = null
				var platformOsVersion: String? = null
				var platformAndroidVersion: Int? = null
				var model: String? = null
				var regionCode: String? = null
				var adgModel: Int? = null
				var preview: Int? = null
				// Each known tag replaces any earlier value, so a repeated tag keeps its last
				// value. A tag that never appears leaves its field null. Tags above 11 or
				// otherwise unknown go to readUnknownField and end up in unknownFields.
				val unknownFields = reader.forEachTag { tag ->
					when (tag) {
						1 -> packageName = q.c(reader)
						2 -> versionCode = e.c(reader)
						3 -> buildNumber = q.c(reader)
						4 -> channelId = q.c(reader)
						5 -> platformBrand = q.c(reader)
						6 -> platformOsVersion = q.c(reader)
						7 -> platformAndroidVersion = e.c(reader)
						8 -> model = q.c(reader)
						9 -> regionCode = q.c(reader)
						10 -> adgModel = e.c(reader)
						11 -> preview = e.c(reader)
						else -> reader.readUnknownField(tag)
					}
				}
				return SystemCondition(
						packageName = packageName,
						versionCode = versionCode,
						buildNumber = buildNumber,
						channelId = channelId,
						platformBrand = platformBrand,
						platformOsVersion = platformOsVersion,
						platformAndroidVersion = platformAndroidVersion,
						model = model,
						regionCode = regionCode,
						adgModel = adgModel,
						preview = preview,
						unknownFields = unknownFields
				)
			}

			// The Int fields (tags 2, 7, 10 and 11) go through e and the String fields through q,
			// in ascending tag order, with d() written after them.
			override fun f(writer: g_2, value: SystemCondition) {
				q.i(writer, 1, value.packageName)
				e.i(writer, 2, value.versionCode)
				q.i(writer, 3, value.buildNumber)
				q.i(writer, 4, value.channelId)
				q.i(writer, 5, value.platformBrand)
				q.i(writer, 6, value.platformOsVersion)
				e.i(writer, 7, value.platformAndroidVersion)
				q.i(writer, 8, value.model)
				q.i(writer, 9, value.regionCode)
				e.i(writer, 10, value.adgModel)
				e.i(writer, 11, value.preview)
				writer.k(value.d())
			}

			// This must list the same members and tags as f, because the total is used as the
			// encoded length. Each term pairs with one writer line, and d().byteCount() matches
			// the final writer.k call.
			override fun j(value: SystemCondition): Int {
				var size = 0
				size += q.k(1, value.packageName)
				size += e.k(2, value.versionCode)
				size += q.k(3, value.buildNumber)
				size += q.k(4, value.channelId)
				size += q.k(5, value.platformBrand)
				size += q.k(6, value.platformOsVersion)
				size += e.k(7, value.platformAndroidVersion)
				size += q.k(8, value.model)
				size += q.k(9, value.regionCode)
				size += e.k(10, value.adgModel)
				size += e.k(11, value.preview)
				size += value.d().byteCount()
				return size
			}
		}
	}
}
