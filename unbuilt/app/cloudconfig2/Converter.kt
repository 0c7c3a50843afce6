/*
 * Declares a conversion from F to T that may throw IOException, plus an open factory whose default
 * create returns null for every type pair.
 */
package app.cloudconfig2

import app.cloudconfig.CloudConfigCtrl
import java.io.IOException
import java.lang.reflect.Type

/**
 * 转换器
 */
internal interface Converter<in F, out T> {

    /** 转换方法 */
    @Throws(IOException::class)
    fun convert(value: F): T

    class Marker

    open class ConverterFactory {

        /** 创建方法，默认不提供转换器 */
        open fun <In, Out> create(retrofit: CloudConfigCtrl, inType: Type, outType: Type): Converter<In, Out>? {
            return null
        }
    }
}
