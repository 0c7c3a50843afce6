/*
 * Declares a tagged event logger and a nested factory for it, with a default companion creator
 * that picks the implementation from configTrace.logType(). ContextConfigClient serves type 1 and
 * every unlisted type, ConfigTraceClient serves 2, and TraceConfigClient serves 3.
 */
package app.cloudconfig2

import android.content.Context
import app.cloud.observable.ConfigTraceClient
import app.cloud.observable.ContextConfigClient
import app.cloud.observable.TraceConfigClient
import app.config.ConfigTrace

interface ConfigLogger<T> {

    /** 创建器 */
    interface Creator<T> {
        fun create(context: Context, configTrace: ConfigTrace): ConfigLogger<T>
    }

    /** 打印日志操作 */
    fun logEvent(tag: String, type: Int, message: String)


    companion object {

        /** 默认的创建工具，按日志类型选择实现 */
        val creator: Creator<Any> = object : Creator<Any> {
            // The generic argument is erased, so each cast checks only that the client implements
            // ConfigLogger and throws ClassCastException if it does not.
            @Suppress("UNCHECKED_CAST")
            override fun create(context: Context, configTrace: ConfigTrace): ConfigLogger<Any> {
                return when (configTrace.logType()) {
                    1 -> {
                        ContextConfigClient(context, configTrace) as ConfigLogger<Any>
                    }
                    2 -> {
                        ConfigTraceClient(configTrace) as ConfigLogger<Any>
                    }
                    3 -> {
                        TraceConfigClient(configTrace) as ConfigLogger<Any>
                    }
                    else -> {
                        // Fallback: a logType of 0 or 4, for example, gets the same Context-based
                        // client as type 1.
                        ContextConfigClient(context, configTrace) as ConfigLogger<Any>
                    }
                }
            }
        }
    }
}
