/*
 * Builds the JSON parameters attached to tracking events. buildEventJson returns a head and body
 * object, buildConfigParams returns a flat parameter object, and fillExtras adds per-send values
 * to an object the caller passes in. The head and the parameters start from commonParams, a device
 * and app snapshot taken once when the object is initialized, and per-app values come from
 * TrackCore and ConfigRepository. A bitmask blanks fields. buildEventJson and fillExtras share one
 * bit layout and write empty strings or 0, while buildConfigParams uses another layout and writes
 * null, which removes the key from the org.json object.
 */
package app.track

import com.oplus.nearx.track.internal.record.TrackBean
import com.oplus.nearx.track.internal.storage.db.common.entity.AppConfig
import org.json.JSONObject
import app.track.model.TrackCore
import u4.AppContext
import u4.ConfigRepository
import u5.TrackField
import v4.EventDispatcher

/**
 * Assembles the common head fields of track events. Callers blank out
 * individual fields through a bitmask; each builder defines its own bit
 * positions.
 */
object EventParams {
    /** Returns true when [flags] has the zero-based [bit] set. */
    fun isFlagSet(eventParams: EventParams, flags: Long, bit: Int): Boolean =
        testBit(flags, bit)
    /**
     * Shifts the chosen bit down and masks it, e.g. value 5 (binary 101) has bits 0 and 2 set and
     * bit 1 clear; because Long shifts use only the low six bits of the count, bit 64 reads the
     * same as bit 0.
     */
    private fun testBit(value: Long, bit: Int): Boolean = ((value ushr bit) and 1L) != 0L

    /**
     * Both values are evaluated by the caller before the test, so in fillExtras every lookup runs
     * even when its bit blanks the field.
     */
    private fun <T> pick(mask: Long, bit: Int, default: T, override: T): T =
        if (testBit(mask, bit)) override else default

    /**
     * The body is the serialized bean and the head starts as a copy of commonParams; head_switch
     * decides which head fields are replaced with blanks.
     */
    fun buildEventJson(eventData: TrackBean, appId: Long): JSONObject {
        var config: AppConfig? = null
        // config is set only if loadConfig invokes the callback before it returns; otherwise it
        // stays null, and channel and custom_head fall back below.
        ConfigRepository.instance.loadConfig(appId) { config = it }

        val eventJson = JSONObject()
        val head = eventData.head_switch

        // Building a new JSONObject from the map keeps the shared commonParams snapshot unchanged
        // by the puts that follow.
        val headJson = JSONObject(commonParams)

        // client_id
        if (eventData.track_type != 1 || testBit(head, 0)) {
            // client_id is blanked for any track_type other than 1 even when bit 0 is clear, e.g.
            // track_type 2 with head_switch 0 still gives an empty client_id.
            headJson.put("\$client_id", "")
        }

        // client_type
        if (testBit(head, 1)) {
            headJson.put("\$client_type", "")
        }

        // $custom_client_id is not in commonParams, so it is always written here, either empty or
        // the value tracked for this appId.
        if (testBit(head, 2)) {
            headJson.put("\$custom_client_id", "")
        } else {
            headJson.put("\$custom_client_id", TrackCore.instance.getTrack(appId).customClientId)
        }

        // ouid
        if (testBit(head, 3)) {
            headJson.put("\$ouid", "")
        }

        // duid
        if (testBit(head, 4)) {
            headJson.put("\$duid", "")
        }

        // brand
        if (testBit(head, 5)) {
            headJson.put("\$brand", "")
        }

        // model
        if (testBit(head, 6)) {
            headJson.put("\$model", "")
        }

        // platform
        if (testBit(head, 7)) {
            headJson.put("\$platform", "")
        }

        // os_version
        if (testBit(head, 8)) {
            headJson.put("\$os_version", "")
        }

        // rom_version
        if (testBit(head, 9)) {
            headJson.put("\$rom_version", "")
        }

        // android_version
        if (testBit(head, 10)) {
            headJson.put("\$android_version", "")
        }

        // sdk_package_name
        if (testBit(head, 11)) {
            headJson.put("\$sdk_package_name", "")
        }

        // sdk_version
        if (testBit(head, 12)) {
            headJson.put("\$sdk_version", "")
        }

        // channel
        if (testBit(head, 13)) {
            headJson.put("\$channel", "")
        } else {
            // With no config, config?.channel is null, and putting null removes the key, so
            // $channel is then absent rather than empty.
            headJson.put("\$channel", config?.channel)
        }

        // carrier
        if (testBit(head, 14)) {
            headJson.put("\$carrier", "")
        }

        // region
        if (testBit(head, 16)) {
            // Bit 15 blanks nothing in this head; fillExtras reads it for $access.
            headJson.put("\$region", "")
        }

        // region_mark
        if (testBit(head, 17)) {
            headJson.put("\$region_mark", "")
        }

        // multi_user_id
        if (testBit(head, 18)) {
            headJson.put("\$multi_user_id", "")
        }

        if (testBit(head, 19)) {
            headJson.put("\$app_id", "")
        } else {
            // The app id is written as a decimal string, not a number.
            headJson.put("\$app_id", appId.toString())
        }

        // app_uuid
        if (testBit(head, 21)) {
            // Bit 20 blanks nothing in this head; fillExtras reads it for $post_time.
            headJson.put("\$app_uuid", "")
        }

        // app_package
        if (testBit(head, 23)) {
            // Bit 22 blanks nothing in this head.
            headJson.put("\$app_package", "")
        }

        if (testBit(head, 24)) {
            headJson.put("\$app_version", "")
        }

        if (testBit(head, 25)) {
            headJson.put("\$user_id", "")
        } else {
            headJson.put("\$user_id", TrackCore.instance.getTrack(appId).userId)
        }

        if (testBit(head, 26)) {
            headJson.put("\$cloud_config_product_version", "")
        } else {
            // The product version is looked up through getConfig for this appId on each call.
            headJson.put(
                "\$cloud_config_product_version",
                ConfigRepository.instance.getConfig(appId).entity.productVersion
            )
        }

        if (testBit(head, 27)) {
            // A blanked custom head is an empty JSON object, not an empty string, so its type
            // stays the same.
            headJson.put("\$custom_head", JSONObject())
        } else {
            // customHead must parse as a JSON object; a missing config or text that does not parse
            // gives an empty object and does not abort the event.
            val customHeadJson = try {
                config?.let { JSONObject(it.customHead) } ?: JSONObject()
            } catch (_: Exception) {
                JSONObject()
            }
            headJson.put("\$custom_head", customHeadJson)
        }

        if (testBit(head, 28)) {
            headJson.put("\$region_code", "")
        }

        if (testBit(head, 29)) {
            headJson.put("\$app_version_code", "")
        }

        if (testBit(head, 30)) {
            // Bit 30 does not blank the field but forces the reported track type to 1.
            headJson.put("\$track_type", 1)
        } else {
            headJson.put("\$track_type", eventData.track_type)
        }

        if (testBit(head, 31)) {
            // Bit 31 is the highest bit this builder reads from head_switch.
            headJson.put("\$event_access", "")
        } else {
            headJson.put("\$event_access", eventData.event_access)
        }

        eventJson.put("head", headJson)
        eventJson.put("body", TrackBean.toJsonObject(eventData))

        return eventJson
    }

    /**
     * Common head fields, collected once when this object is initialized.
     */
    private val commonParams: HashMap<String, Any?> =
        HashMap<String, Any?>().apply {
            // This initializer runs once when the object is initialized, so every later event
            // reuses these values even if region, carrier or app version change meanwhile.
            val appContext = AppContext.instance
            val context = appContext.getContext()
            val device = DeviceInfo.instance

            put("\$client_id", device.getClientId())
            put("\$client_type", device.getClientType())
            put("\$ouid", device.getOUID())
            put("\$duid", device.getDUID())
            put("\$brand", device.getBrand())
            put("\$model", device.getModel())
            put("\$platform", device.getPlatform())
            put("\$os_version", device.getOSVersion())
            put("\$rom_version", device.getROMVersion())
            put("\$android_version", device.getAndroidVersion())
            put("\$sdk_package_name", appContext.getSdkPackageName())
            // The SDK version is a fixed number, not read from the device.
            put("\$sdk_version", 30413)
            put("\$carrier", device.getCarrier(context))
            put("\$region", appContext.getRegion())
            put("\$region_mark", device.getRegionMark())
            put("\$multi_user_id", device.getMultiUserId())
            put("\$app_uuid", device.getAppUuid())
            put("\$app_package", context.packageName)
            put("\$app_version", device.getAppVersion())
            put("\$region_code", device.getRegionCode())
            // The version code is stored as a string, while $sdk_version stays an Int.
            put("\$app_version_code", device.getVersionCode().toString())
        }

    /**
     * Fills [target] with device and network properties; fields whose bit is
     * set in [mask] are written as empty values.
     */
    fun fillExtras(appId: Long, target: JSONObject?, postTime: Long, mask: Long): JSONObject? {
        // fillExtras follows the buildEventJson bit layout and adds bit 15 for $access and bit 20
        // for $post_time; with a null target every put is skipped and null is returned.
        target?.put("\$custom_client_id", pick(mask, 2, TrackCore.instance.getTrack(appId).customClientId, ""))
        target?.put("\$ouid", pick(mask, 3, DeviceInfo.instance.getOUID(), ""))
        target?.put("\$duid", pick(mask, 4, DeviceInfo.instance.getDUID(), ""))
        target?.put("\$access", pick(mask, 15, NetworkInfo2.instance.getNetworkType(AppContext.instance.getContext()), ""))
        target?.put("\$region", pick(mask, 16, AppContext.instance.getRegion(), ""))
        // A blanked post time is 0L rather than an empty string, so the field stays numeric.
        target?.put("\$post_time", pick(mask, 20, postTime, 0L))
        target?.put("\$user_id", pick(mask, 25, TrackCore.instance.getTrack(appId).userId, ""))
        return target
    }

    /**
     * Serializes all fields annotated with [TrackField] from [bean], including
     * those declared in its superclasses, and adds them to [target].
     */
    fun putAnnotatedFields(bean: Any?, target: JSONObject) {
        // A null bean leaves target untouched.
        if (bean == null) {
            return
        }

        // The walk starts at the runtime class, so subclass fields are written first, and a
        // superclass field that resolves to the same name overwrites them in target.
        var clazz: Class<*> = bean::class.java
        while (true) {
            val fields = clazz.declaredFields
            for (field in fields) {
                val annotation = field.getAnnotation(TrackField::class.java)
                if (annotation != null) {
                    // An empty annotation value falls back to the Java field name.
                    val name = if (annotation.value.isEmpty()) field.name else annotation.value
                    // This lets reflection read private fields.
                    field.isAccessible = true
                    target.put(name, field.get(bean))
                }
            }
            clazz = clazz.superclass as Class<*>
            // The loop stops when it reaches Any, so java.lang.Object itself is never scanned.
            if (clazz == Any::class.java) {
                break
            }
        }
    }

    /**
     * Builds the configuration-specific payload by merging the base parameters
     * with application metadata and the last recorded post time.
     */
    fun buildConfigParams(appId: Long, mask: Long): JSONObject {
        // Starts from a copy of commonParams and blanks fields by mask inside the loadConfig
        // callback, using a bit layout unlike buildEventJson's, e.g. bit 3 here blanks $duid while
        // in buildEventJson it blanks $ouid.
        val json = JSONObject(commonParams)
        ConfigRepository.instance.loadConfig(appId) { config ->
            var postTime = 0L
            // postTime holds whatever the observer has delivered by the time $post_time is written
            // below; if the callback has not run by then it stays 0.
            EventDispatcher.instance.observe { time, _ ->
                postTime = time
            }
            val context = AppContext.instance.getContext()

            // client_id
            if (isFlagSet(this, mask, 0)) {
                // Putting null removes the key, so a set bit makes the field absent rather than
                // empty, e.g. mask 1 drops only $client_id from the result.
                json.put("\$client_id", null)
            }
            // client_type
            if (isFlagSet(this, mask, 1)) {
                json.put("\$client_type", null)
            }
            // custom client_id
            if (isFlagSet(this, mask, 2)) {
                json.put("\$custom_client_id", null)
            } else {
                json.put("\$custom_client_id", TrackCore.instance.getTrack(appId).customClientId)
            }
            // duid
            if (isFlagSet(this, mask, 3)) {
                json.put("\$duid", null)
            }
            // brand
            if (isFlagSet(this, mask, 4)) {
                json.put("\$brand", null)
            }
            // model
            if (isFlagSet(this, mask, 5)) {
                json.put("\$model", null)
            }
            // platform
            if (isFlagSet(this, mask, 6)) {
                json.put("\$platform", null)
            }
            // os_version
            if (isFlagSet(this, mask, 7)) {
                json.put("\$os_version", null)
            }
            // rom_version
            if (isFlagSet(this, mask, 8)) {
                json.put("\$rom_version", null)
            }
            // android_version
            if (isFlagSet(this, mask, 9)) {
                json.put("\$android_version", null)
            }
            // sdk_version
            if (isFlagSet(this, mask, 10)) {
                json.put("\$sdk_version", null)
            }
            // app_id
            if (isFlagSet(this, mask, 11)) {
                json.put("\$app_id", null)
            } else {
                json.put("\$app_id", appId.toString())
            }
            // post_time
            if (isFlagSet(this, mask, 12)) {
                json.put("\$post_time", null)
            } else {
                // The value is the time captured from EventDispatcher, not the current time.
                json.put("\$post_time", postTime)
            }
            // app_package
            if (isFlagSet(this, mask, 13)) {
                json.put("\$app_package", null)
            }
            // app_version
            if (isFlagSet(this, mask, 14)) {
                json.put("\$app_version", null)
            }
            // region_code
            if (isFlagSet(this, mask, 15)) {
                json.put("\$region_code", null)
            }
            // ouid
            if (isFlagSet(this, mask, 16)) {
                json.put("\$ouid", null)
            }
            // sdk_package_name
            if (isFlagSet(this, mask, 17)) {
                json.put("\$sdk_package_name", null)
            }
            // channel
            if (isFlagSet(this, mask, 18)) {
                json.put("\$channel", null)
            } else {
                // A null channel also removes the key.
                json.put("\$channel", config?.channel)
            }
            // carrier
            if (isFlagSet(this, mask, 19)) {
                json.put("\$carrier", null)
            }
            // access
            if (isFlagSet(this, mask, 20)) {
                json.put("\$access", null)
            } else {
                // $access is not in commonParams, so it appears only when bit 20 is clear and the
                // network type is not null.
                json.put(
                    "\$access",
                    NetworkInfo2.instance.getNetworkType(context)
                )
            }
            // region
            if (isFlagSet(this, mask, 21)) {
                json.put("\$region", null)
            }
            // region_mark
            if (isFlagSet(this, mask, 22)) {
                json.put("\$region_mark", null)
            }
            // multi_user_id
            if (isFlagSet(this, mask, 23)) {
                json.put("\$multi_user_id", null)
            }
            // app_uuid
            if (isFlagSet(this, mask, 24)) {
                json.put("\$app_uuid", null)
            }
            // app_name
            if (isFlagSet(this, mask, 25)) {
                json.put("\$app_name", null)
            } else {
                // Of the three builders, only this one writes $app_name, and it takes the value
                // from DeviceInfo.
                json.put("\$app_name", DeviceInfo.instance.getAppName())
            }
            // user_id
            if (isFlagSet(this, mask, 26)) {
                json.put("\$user_id", null)
            } else {
                json.put("\$user_id", TrackCore.instance.getTrack(appId).userId)
            }
            if (isFlagSet(this, mask, 27)) {
                json.put("\$cloud_config_product_version", null)
            } else {
                json.put("\$cloud_config_product_version", ConfigRepository.instance.getConfig(appId).entity.productVersion)
            }
            // app_version_code
            if (isFlagSet(this, mask, 28)) {
                json.put("\$app_version_code", null)
            }
        }
        // The returned object holds the mask edits only if loadConfig ran the callback before
        // returning; otherwise it is the plain copy of commonParams.
        return json
    }
}
