package app.cloudconfig2

import java.io.IOException

/**
 * 相关配置读取
 */
interface ConfigFile {

    /** 读取配置文件 */
    @Throws(IOException::class)
    fun readBytes(): ByteArray
}
