/*
 * Turns an annotated request parameter into an upper-case country code and writes it into the
 * request, falling back to a code found on the device when the caller passes nothing usable.
 * FACTORY builds a DynamicAreaHost for a parameter carrying AreaHost and rejects parameter types
 * that contain type variables or wildcards. At request time apply gets the RequestParams and the
 * argument. When the argument is null or empty, apply reads a lazily computed code instead: the
 * controller's paramId, or resolveCountryCode if paramId is empty.
 */
package app.cloud.observable

import android.content.Context
import annotations.AreaHost
import app.cloudconfig.CloudConfigCtrl
import app.cloudconfig.RegionKeys
import app.config.RequestParams
import device.SystemProperty
import handler.ParamHandler
import logging.ConfigLogger
import params.ParamAnnotationFactory
import util.Utils
import java.lang.annotation.Annotation
import java.lang.reflect.Method
import java.lang.reflect.Type
import java.util.Locale

class DynamicAreaHost<T> internal constructor(
    cloudConfigCtrl: CloudConfigCtrl,
    private val method: Method,
    private val paramIndex: Int,
    private val methodName: String
) : ParamHandler<T>() {
    /**
     * Kept as a property so the lazy block below can read paramId, context and logger on first use
     * rather than at construction.
     */
    private val cloudConfigCtrl = cloudConfigCtrl
    override fun apply(params: RequestParams, value: T?) {
        // An argument whose toString is empty counts as absent. The chosen code is upper-cased
        // with Locale.ROOT, so the result does not depend on the device's default locale; for
        // example "de" becomes "DE".
        var countryCode = (if (value != null && value.toString()
                .isNotEmpty()
        ) value.toString() else getCountryCode()).uppercase(Locale.ROOT)
        // "OC" is reported as "CN"
        if ("OC" == countryCode) countryCode = "CN"
        // The code is stored under the annotation's fieldName and again under the fixed key
        // countryCode, while areaHost takes the request's path, not the code.
        params.paramMap[methodName] = countryCode
        params.addParam("countryCode", countryCode)
        params.addParam("areaHost", params.path)
    }

    // Falls back to the device's region when the controller has no value of its own
    private val lazyCountryCode: Lazy<String> =
        lazy {
            // Evaluated once, on the first apply that has no usable argument. Whatever comes back,
            // including an empty string from resolveCountryCode, is cached for the life of this
            // handler and never looked up again.
            cloudConfigCtrl.paramId.let {
                if (it.isEmpty()) resolveCountryCode(
                    cloudConfigCtrl.context,
                    cloudConfigCtrl.logger
                ) else it
            }
        }

    private fun getCountryCode(): String {
        return lazyCountryCode.value
    }

    companion object {
        @JvmStatic
        val FACTORY: ParamAnnotationFactory = object : ParamAnnotationFactory() {

            override fun supports(annotation: Annotation): Boolean {
                return annotation is AreaHost
            }

            override fun <T> create(
                cloudConfigCtrl: CloudConfigCtrl,
                method: Method,
                paramIndex: Int,
                type: Type,
                annotations: Array<Annotation>,
                annotation: Annotation
            ): ParamHandler<T>? {
                // Throws from create itself, before any handler exists, for parameter types such
                // as List<T> or List<?>.
                if (Utils.hasUnresolvableType(type)) {
                    throw Utils.parameterError(
                        method, paramIndex,
                        "Parameter type must not include a type variable or wildcard: %s",
                        type
                    )
                }
                // Only an AreaHost annotation yields a handler, and its fieldName becomes the key
                // that apply writes under; any other annotation reaching this point throws.
                return if (annotation is AreaHost) {
                    DynamicAreaHost(
                        cloudConfigCtrl, method, paramIndex, annotation.fieldName
                    )
                } else {
                    throw Utils.parameterError(
                        method,
                        paramIndex,
                        "Parameter <areaHost> must not be null or empty",
                        type
                    )
                }
            }
        }

        // Tries the region system properties in order, then the configured locale's country
        fun resolveCountryCode(context: Context, cloudLog: ConfigLogger?): String {
            // Each source sits in its own try block, so a lookup that throws is logged and the
            // next source is tried; the first non-empty value is returned.
            try {
                val persistRegion: String =
                    SystemProperty.get("persist.sys.oplus.region", "")
                if (persistRegion.isNotEmpty()) {
                    cloudLog?.info("DynamicAreaHost", "==== getOplusCountryCode【$persistRegion】 from UserRegionCode")
                    return persistRegion
                }
            } catch (e: Exception) {
                cloudLog?.error("DynamicAreaHost", e.message ?: "getUserRegionError", e)
            }

            try {
                // The second and fourth lookups take their keys from RegionKeys rather than from
                // literal property names.
                val persistRegion: String =
                    SystemProperty.get(RegionKeys.userRegion(), "")
                if (!persistRegion.isNullOrEmpty()) {
                    cloudLog?.info("DynamicAreaHost", "==== getCountryCode【$persistRegion】 from UserRegionCode")
                    return persistRegion
                }
            } catch (e: Exception) {
                cloudLog?.error("DynamicAreaHost", e.message ?: "getUserRegionError", e)
            }
            try {
                val regionCode: String =
                    SystemProperty.get("ro.oplus.pipeline.region", "")
                if (regionCode.isNotEmpty()) {
                    cloudLog?.info("DynamicAreaHost", "==== getPICountryCode【$regionCode】 from TrackRegionCode")
                    return regionCode
                }
            } catch (e: Exception) {
                cloudLog?.error("DynamicAreaHost", e.message ?: "getTrackRegionError", e)
            }
            try {
                val countryCode: String =
                    SystemProperty.get(RegionKeys.trackRegion(), "")
                if (!countryCode.isNullOrEmpty()) {
                    cloudLog?.info("DynamicAreaHost", "==== getCountryCode【$countryCode】 from TrackRegionCode")
                    return countryCode
                }
            } catch (e: Exception) {
                cloudLog?.error("DynamicAreaHost", e.message ?: "getTrackRegionError", e)
            }
            try {
                val countryCode: String = SystemProperty.get("ro.vendor.oplus.regionmark", "")
                if (countryCode.isNotEmpty()) {
                    cloudLog?.info("DynamicAreaHost", "==== getCountryCode【$countryCode】 from TrackRegionCode")
                    return countryCode
                }
            } catch (e: Exception) {
                cloudLog?.error("DynamicAreaHost", e.message ?: "getTrackRegionError", e)
            }
            try {
                // Last resort is the country of the configuration's locale, which can itself be
                // empty for a language-only locale.
                val countryCode: String? =
                    context.resources.configuration.locale.country
                if (!countryCode.isNullOrEmpty()) {
                    cloudLog?.info("DynamicAreaHost", "==== getCountryCode【$countryCode】 from SettingRegionCode")
                    return countryCode
                }
            } catch (e: Exception) {
                cloudLog?.error("DynamicAreaHost", e.message ?: "getSettingRegionError", e)
            }
            // Empty when every source is empty or has failed; because the lazy value caches it,
            // apply then sends an empty code on every call without its own argument.
            return ""
        }
    }
}
