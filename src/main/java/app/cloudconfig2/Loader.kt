package app.cloudconfig2

import java.io.IOException

/**
 * 配置loader，相关
 */
internal interface Loader<in In, out Out> {

    /** 加载方法 */
    @Throws(IOException::class)
    fun load(): Out
}
