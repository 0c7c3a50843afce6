/*
 * Adapts cloud-config queries whose result entity is DynamicHost, replacing missing hosts with a
 * country-specific fallback host. The companion factory inspects the declared return type and
 * builds an adapter for DynamicHost or List<DynamicHost>, either bare or wrapped in Observable.
 * convertResult reads the country code and area host from the query params and marks each returned
 * DynamicHost with status 1. For entries lacking a subHost, or for an empty result, it asks
 * resolveFallbackHosts to splice the lowercased country code into the area host's first label and
 * check that the new name resolves through DNS. The processed list then goes to the base adapter.
 */
package app.cloud.observable

import android.net.Uri
import app.cloudconfig.CloudConfigCtrl
import app.cloudconfig.DynamicHost
import app.config.QueryParams
import app.core.CallAdapter
import app.util.getParameterUpperBound
import app.util.getRawType
import reactive.Observable
import java.lang.annotation.Annotation
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type
import java.net.InetAddress
import java.util.Locale

/**
 * 动态域名而后进行跳转时的动态适配
 */
class DynamicAreaCallAdapter<T: Any, R: Any>(
    private val cloudConfig: CloudConfigCtrl,
    returnType: Type,
    entityType: Type,
    wrapObservable: Boolean
) : ObservableAdapter<T, R>(
    cloudConfig,
    returnType,
    entityType,
    wrapObservable,
) {

    private val logger = cloudConfig.logger

    /**
     * Loose URL pattern used only as a gate: the area host must contain a match before any
     * fallback is attempted.
     */
    private val HOST_REGEX =
        "((http|ftp|https):\\/\\/)?[\\w\\-_]+(\\.[\\w\\-_]+)+([\\w\\-\\.,@?^=%&:/~\\+#]*[\\w\\-\\@?^=%&/~\\+#])?".toRegex()
    /**
     * Pulls a bare host name out of a value for which Uri.parse found no host.
     */
    private val HOST_PORT_REGEX = "[0-9a-zA-Z]([-.\\w]*[0-9a-zA-Z])*(:(0-9)*)*".toRegex()

    private fun logHost(message: String, tipTag: String) {
        logger.info("DynamicAreaHost[${tipTag}]", message)
    }

    private fun resolveFallbackHosts(
        cacheTag: String,
        countryCode: String,
        gatorHost: String?,
        suffix: String
    ): List<DynamicHost>? {
        // With no network, an empty list is returned without trying DNS.
        if (!cloudConfig.isNetworkConnected()) {
            logHost("②>> 降级拼接域名失败，无可用网络", cacheTag)
            return emptyList()
        } else if (!gatorHost.isNullOrEmpty() && gatorHost.contains(HOST_REGEX)) {
            // The host of a URL with a scheme is taken first, so the scheme word is not read as
            // the host; a bare host falls back to the first HOST_PORT_REGEX match.
            val homeHostName = Uri.parse(gatorHost).host ?: HOST_PORT_REGEX.find(gatorHost)
                ?.groupValues
                ?.getOrNull(0) ?: return null
            val homePrefix = homeHostName.split(".").getOrNull(0) ?: return null
            val nextCode = homeHostName.replace(homePrefix, "${homePrefix}-${countryCode.lowercase(Locale.ROOT)}")
            // InetAddress.getAllByName performs a blocking DNS lookup; any exception counts as
            // zero addresses, so the spliced name is rejected.
            val hostAddress = try {
                InetAddress.getAllByName(nextCode)
            } catch (e: Exception) {
                emptyArray()
            }
            return if (hostAddress.isNotEmpty()) {
                logHost("②>> 使用域名降级策略, 尝试拼接域名: $nextCode", cacheTag)
                // The returned host keeps the scheme and path of gatorHost with the same prefix
                // splice applied, and carries code 2.
                listOf(
                    DynamicHost(
                        name = countryCode,
                        host = gatorHost.replace(
                            homePrefix,
                            "${homePrefix}-${countryCode.lowercase(Locale.ROOT)}"
                        ),
                        subHost = countryCode,
                        suffix = suffix,
                        code = 2
                    )
                )
            } else {
                logHost("②>> 降级拼接域名失败，未知的域名: $nextCode", cacheTag)
                emptyList()
            }
        } else {
            logHost("②>> 降级拼接域名失败，未知的域名: $gatorHost", cacheTag)
            return emptyList()
        }

    }

    override fun <ResultT, ReturnT> convertResult(
        rawData: QueryParams,
        data: List<ResultT>?
    ): ReturnT {
        val tipTag = rawData.extra
        val params = rawData.params
        // Missing params become an empty string or null; config_code serves only as the log tag.
        val cfgCode = params["config_code"]?.toString() ?: ""
        val (countryCode, gatorHost) = params["countryCode"]?.toString() to params["areaHost"]?.toString()
        // When extra is a DynamicHost, its name supplies the country code used if the countryCode
        // param is absent.
        val (tagName, tagSubHost) = (tipTag as? DynamicHost)?.run {
            (name ?: "") to subHost
        } ?: "" to ""
        val resolveData = if (data.isNullOrEmpty()) {
            logHost("①>> 未查询到匹配的国家码和对应域名", cfgCode)
            // With no query result, the fallback takes the countryCode param first and then the
            // tag name, with an empty suffix.
            resolveFallbackHosts(cfgCode, countryCode ?: tagName, gatorHost, "")
        } else {
            data.map {
                if (it !is DynamicHost) {
                    it
                } else {
                    it.apply {
                        // Every returned DynamicHost is marked status 1 in place before any
                        // fallback is chosen.
                        status = 1
                    }
                    // An entry with a host but no subHost is swapped for the first fallback host,
                    // with its host value passed in as the country code; a failed fallback leaves
                    // null in that slot.
                    if (it.subHost.isNullOrEmpty() && it.host.isNotEmpty()) {
                        resolveFallbackHosts(cfgCode, it.host, gatorHost, it.suffix)?.firstOrNull()
                    } else {
                        it
                    }
                }
            }.also {
                logHost("①>> 查询匹配的国家码和对应域名为： $data",
                    cfgCode
                )
            }
        }
        return super.convertResult(rawData, resolveData)
    }

    companion object {
        private val FACTORY: Factory = object : Factory() {
            override fun get(
                returnType: Type,
                annotations: Array<Annotation>,
                cloudConfig: CloudConfigCtrl
            ): CallAdapter<*, *>? {
                // For a List type, the element's raw type is the entity; otherwise the raw type
                // itself is.
                fun resolveEntityType(type: Type, rawType: Type): Type {
                    return if (rawType == List::class.java) {
                        (type as ParameterizedType).run {
                            getParameterUpperBound(0, this).getRawType()
                        }
                    } else {
                        rawType
                    }
                }

                val rawType = returnType.getRawType()
                // A bare DynamicHost or List<DynamicHost> return type gets a non-wrapping adapter
                // whose entity type is the raw return type.
                if (resolveEntityType(returnType, rawType) == DynamicHost::class.java) {
                    return DynamicAreaCallAdapter<Any, Any>(
                        cloudConfig,
                        returnType,
                        rawType,
                        false
                    )
                }
                // From here on only parameterized types can be Observable wrappers.
                if (returnType !is ParameterizedType) return null

                val upperBound = getParameterUpperBound(0, returnType)
                val rawObservableType = upperBound.getRawType()

                // Observable<DynamicHost> or Observable<List<DynamicHost>> gets a wrapping adapter
                // whose entity type is the raw type of the Observable's argument.
                if (
                    rawType == Observable::class.java &&
                    resolveEntityType(upperBound, rawObservableType) == DynamicHost::class.java
                ) {
                    return DynamicAreaCallAdapter<Any, Any>(
                        cloudConfig,
                        returnType,
                        rawObservableType,
                        true
                    )
                }
                // Null tells the caller that this factory does not handle the type.
                return null
            }

        }

        /**
         * Every access returns the same factory instance.
         */
        val factory: Factory
            get() = DynamicAreaCallAdapter.FACTORY
    }

}
