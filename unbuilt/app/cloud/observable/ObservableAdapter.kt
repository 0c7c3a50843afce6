/*
 * Adapts a cloud-config interface method into a query. executeCall turns the method's arguments
 * into a RequestParams and hands it to an observable built by BaseObservable.factory, passing
 * itself as the converter for results. FACTORY picks the adapter from the return type: a plain
 * return type is used directly as the entity type, while Observable<Foo> must be parameterized,
 * yields Foo and sets wrapsObservable. getResultType then supplies the element class that goes
 * last in the request's type list.
 */
package app.cloud.observable

import adapter.CallAdapter
import app.cloudconfig.CloudConfigCtrl
import app.config.MethodInfo
import app.config.RequestParams
import reactive.Observable
import util.Utils
import java.io.IOException
import java.lang.annotation.Annotation
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type

open class ObservableAdapter<T, R> protected constructor(
    private val ccfit: CloudConfigCtrl,
    private val returnType: Type,
    private val entityType: Type,
    private val wrapsObservable: Boolean
) : CallAdapter<T, R>, ResultConverter {

    @Throws(IOException::class)
    override fun executeCall(
        methodKey: String?,
        methodParams: MethodInfo,
        args: Array<Any?>
    ): R {
        // An explicit methodKey overrides the method name, both as the request key and as the key
        // of the created observable.
        val key: String = methodKey ?: methodParams.methodName
        val response: RequestParams =
            RequestParams(key, types = listOf(returnType, entityType, getResultType()))
        var i = 0
        val invocationHandlers = methodParams.parameterHandlers
        if (invocationHandlers != null) {
            // Handlers are matched to arguments by position: each loop step advances i even when
            // the handler in that slot is null, so argument i always goes to handler i.
            for (invocationHandler in invocationHandlers) {
                val arg = args?.get(i++)
                invocationHandler?.apply(response, arg)
            }
        }
        // Added after the handlers have run, so it takes the path as they left it.
        response.addParam("config_code", response.path)
        return BaseObservable.factory.create(
            ccfit, key, wrapsObservable
        ).query(response, this)
    }

    override fun <U : Any?, T> convertResult(
        queryParams: RequestParams,
        result: List<U>?
    ): T? {
        return ResultConverter.instance.convertResult(queryParams, result)
    }

    open fun getResultType(): Type {
        // Only a raw List entity type is unwrapped: List<Foo> gives Foo, and
        // Observable<List<Foo>>, whose entityType is also List, is unwrapped twice to reach Foo.
        if (entityType == List::class.java) {
            var entityTypeUpperBound: Type?
            entityTypeUpperBound =
                Utils.getParameterUpperBound(0, returnType as ParameterizedType)
            if (wrapsObservable) {
                entityTypeUpperBound =
                    Utils.getParameterUpperBound(0, entityTypeUpperBound as ParameterizedType)
            }
            return Utils.getRawType(entityTypeUpperBound)
        }
        return entityType
    }

    companion object {

        @JvmStatic
        val FACTORY: CallAdapter.Factory = object : CallAdapter.Factory() {
            override fun get(returnType: Type, annotations: Array<Annotation>, cloudConfig: CloudConfigCtrl): CallAdapter<*, *>? {
                val rawTypeInput = Utils.getRawType(returnType)
                if (rawTypeInput != Observable::class.java) {
                    return ObservableAdapter<Any?, Any?>(
                        cloudConfig,
                        returnType,
                        rawTypeInput,
                        false
                    )
                }
                // A raw Observable has no element type to read, so it is rejected as soon as the
                // adapter is requested.
                if (returnType !is ParameterizedType) {
                    throw IllegalStateException(
                        "Observable" + " return type must be parameterized" + " as " + "Observable" + "<Foo> or " + "Observable" + "<? extends Foo>"
                    )
                }
                val rawType = Utils.getRawType(Utils.getParameterUpperBound(0, returnType))
                return ObservableAdapter<Any?, Any?>(cloudConfig, returnType, rawType, true)
            }
        }
    }
}
