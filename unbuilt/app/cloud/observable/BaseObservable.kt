/*
 * Runs a config query against the entity provider resolved for one config code and passes the
 * resulting list to a ResultAdapter. queryEntities delegates to queryInternal, which picks a query
 * method by the provider's runtime type. For entity-list providers it maps each CoreEntity through
 * a converter looked up by the query's code. The paramsApplied flag is shared by every query on
 * one instance. The Factory picks between this class and ConfigObservable.
 */
package app.cloud.observable

import api.EntityProvider
import api.ParamsTransform
import api.ResultConverter
import app.cloudconfig.CloudConfigCtrl
import app.config.QueryParams
import com.heytap.nearx.cloudconfig.bean.CoreEntity
import java.util.concurrent.atomic.AtomicBoolean
import logging.CloudLog

open class BaseObservable<T> protected constructor(private val cloudConfig: CloudConfigCtrl, val configCode: String) {

    protected val tag: String = "Observable[$configCode]"
    private val paramsApplied = AtomicBoolean(false)
    /**
     * Resolved once at construction, so every query on this instance uses the same provider.
     */
    private val entityProvider: EntityProvider<*> = cloudConfig.getProvider(configCode, 0) as EntityProvider<Any>

    open fun <R> queryEntities(queryParams: QueryParams, adapter: ResultAdapter = ResultAdapter.defaultAdapter()): R {
        return queryInternal<R>(queryParams, adapter)
    }

    // Params and headers are passed through the converter only once, on the first query that carries any.
    private fun <T> getConverter(queryParams: QueryParams, clazz: Class<T>): ResultConverter<T, Any>? {
        val converter = cloudConfig.getConverter(clazz, queryParams.getCode())
        val params = queryParams.getParams()
        val headers = queryParams.getHeaders()
        if (params.isNullOrEmpty() && headers.isNullOrEmpty()) return converter
        if (!paramsApplied.get()) {
            applyParams(converter, queryParams.getParams())
            applyParams(converter, queryParams.getHeaders())
            paramsApplied.set(true)
        }
        return converter
    }

    /**
     * Only a converter implementing ParamsTransform touches the map: the given map is cleared and
     * refilled with the transformed entries. A null or empty map, or any other converter, leaves
     * the map unchanged.
     */
    private fun applyParams(converter: Any?, map: MutableMap<String, String>?) {
        if (!map.isNullOrEmpty()) {
            if (converter is ParamsTransform) {
                val transformed = converter.transform(map)
                map.clear()
                map.putAll(transformed)
            }
        }
    }

    protected fun <R> queryInternal(queryParams: QueryParams, adapter: ResultAdapter): R {

        val entityListTemp: List<Any?>
        val provider = this.entityProvider

        try {
            if (provider is EntityListProvider) {
                val converter = getConverter(queryParams, CoreEntity::class.java)
                // Each CoreEntity goes through the converter. When there is no converter, or
                // convert returns null, the original entity stays in its place, so the list keeps
                // the provider's length.
                entityListTemp = provider.queryCoreEntities(queryParams).toMutableList().map {
                    converter?.convert(it) ?: it
                }
            } else if (provider is QueryProvider) {
                entityListTemp = provider.queryList(queryParams)
            } else if (provider is RawProvider) {
                entityListTemp = provider.queryRaw(queryParams)
            } else {
                // Any other provider type yields an empty list, which the adapter still receives.
                entityListTemp = emptyList()
            }
            CloudLog.debug(
                cloudConfig.logger,
                "Query[$configCode]",
                "\n${queryParams}, \n" + "EntityProvider：${entityProvider.javaClass.simpleName}, \n" + "QueryResult：$entityListTemp"
            )

            return adapter.convertResult<R>(queryParams, entityListTemp)
        } catch (e: Exception) {
            CloudLog.error(cloudConfig.logger, "Query[$configCode]", "query entities failed , reason is $e")
            return adapter.convertResult<R>(queryParams, emptyList<CoreEntity>())
        }
    }

    companion object Factory {
        fun <T> create(cloudConfig: CloudConfigCtrl, configCode: String, observeConfig: Boolean): BaseObservable<T> {
            // True yields a ConfigObservable, whose queryEntities returns the subject stream;
            // false yields a plain instance that queries once and returns the adapted result
            // directly.
            if (observeConfig) {
                return ConfigObservable(cloudConfig, configCode)
            }
            return BaseObservable(cloudConfig, configCode)
        }
    }
}
