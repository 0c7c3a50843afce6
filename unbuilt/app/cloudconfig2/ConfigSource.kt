package app.cloudconfig2

import app.cloudconfig.CloudConfigCtrl

/**
 * 相关配置信息的接口
 */
interface ConfigSource {

    /** 获取Key */
    val key: String

    /** 设置客户端 */
    fun setClient(retrofit: CloudConfigCtrl)
}
