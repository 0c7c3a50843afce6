/*
 * Builds one cloud configuration query for a config code and runs it as either a single entity or
 * a list of entities. A caller gets an instance from create, may call setDefaultValue, and then
 * calls asEntity or asList. Each of those records the wanted shape, checks any default against it,
 * and hands everything to QueryExecutor through execute. The shape fields live on the instance, so
 * a reused query keeps what earlier calls set.
 */
package app.config

import app.cloudconfig.CloudConfigCtrl
import java.lang.reflect.Type
import java.util.concurrent.ConcurrentHashMap
import query.QueryExecutor
import reactive.Observable

/**
 * The constructor is private, so instances come only from create.
 */
class ConfigQuery private constructor(
        private val cloudConfig: CloudConfigCtrl,
        private val configCode: String
) {

    /**
     * Null means single-entity mode. asList sets List and nothing clears it, so a later asEntity
     * on the same instance still runs in list mode.
     */
    private var type: Type? = null
    /**
     * Stays Any until asEntity or asList stores the caller's class.
     */
    private var entityClass: Class<*> = Any::class.java
    private val queryParams: Map<String, String> = ConcurrentHashMap()
    private val headers: Map<String, String> = ConcurrentHashMap()
    private var defaultValue: Any? = null

    /**
     * Does nothing when no default is set. With a default set, list mode needs either an empty
     * List or one whose first element's class is entityClass or a supertype of it; a non-List
     * default throws. Single mode applies that same class test to the default itself.
     */
    private fun checkDefaultValue() {
        defaultValue?.let {
            if (type != null) {
                if (it is List<*>) {
                    // With entityClass String and a default of listOf("a"),
                    // String.isAssignableFrom(String) is true, so the check passes. A null first
                    // element makes !! throw NullPointerException.
                    if (it.isEmpty() || it.first()!!.javaClass.isAssignableFrom(entityClass)) {
                        return
                    }
                } else {
                    throw IllegalArgumentException("QueryParams -> DefaultValue Error: $defaultValue must be typeOf $type")
                }
                throw IllegalArgumentException("QueryParams -> DefaultValue Error: $defaultValue must be typeOf List<$entityClass>")
            } else if (it.javaClass.isAssignableFrom(entityClass)) {
                return
            } else {
                throw IllegalArgumentException("QueryParams -> DefaultValue Error: $defaultValue must be typeOf $entityClass")
            }
        }
    }

    private fun <R> execute(): Observable<R> {

        val configCtrl = QueryExecutor.create(cloudConfig, configCode, true)

        // For asEntity both shape entries are entityClass. For asList the middle entry is List.
        val types = listOf<Type>(
                Observable.Companion.javaClass, type ?: entityClass, entityClass
        )
        // The !! turns a null result from query into a NullPointerException.
        return configCtrl.query(
                params = RequestParams(
                        configCode = configCode,
                        queryParams = queryParams,
                        headers = headers,
                        defaultValue = defaultValue,
                        types = types
                )
        )!!
    }

    /**
     * This must be called before asEntity or asList, because only those run checkDefaultValue.
     */
    fun setDefaultValue(value: Any): ConfigQuery {
        defaultValue = value
        return this
    }

    fun <T> asEntity(entityClass: Class<T>): Observable<T> {
        this.entityClass = entityClass
        checkDefaultValue()
        return execute()
    }

    fun <T> asList(entityClass: Class<T>): Observable<List<T>> {
        this.type = List::class.java
        this.entityClass = entityClass
        checkDefaultValue()
        return execute()
    }

    companion object {
        fun create(
                cloudConfig: CloudConfigCtrl,
                configCode: String
        ): ConfigQuery {
            return ConfigQuery(cloudConfig, configCode)
        }
    }
}
