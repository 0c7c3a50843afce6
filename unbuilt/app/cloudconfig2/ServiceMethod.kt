/*
 * Declares an invocation taking a method name, request and arguments that may throw IOException,
 * with an abstract factory that builds one from a type, annotations and CloudConfigCtrl.
 */
package app.cloudconfig2

import app.cloudconfig.CloudConfigCtrl
import app.config.Request
import java.io.IOException
import java.lang.annotation.Annotation
import java.lang.reflect.Type

internal interface ServiceMethod<out ResultT, out ReturnT> {

    /** 执行相关方法 */
    @Throws(IOException::class)
    fun invoke(method: String, request: Request, args: Array<out Any?>): ReturnT

    abstract class CallAdapterFactory {
        abstract fun createAdapter(type: Type, annotations: Array<Annotation>, retrofit: CloudConfigCtrl): ServiceMethod<*, *>
    }
}
