/*
 * Maps each region to a service address through CloudConfigEnv and builds a ConfigClient for its
 * check-update URL.
 */
package app.cloudconfig2

import app.cloud.observable.ConfigClient
import app.cloudconfig.env.CloudConfigEnv
import app.cloudconfig.log.Log2

/**
 * 用于标示不同的地区
 */
internal enum class Region(private val code: String) {

    CN("cn"),
    EU("eu"),
    /**
     * SA sends the code "in" to regionUrl, not its own name.
     */
    SA("in"),
    US("us"),
    SEA("sg");

    /**
     * 获取地区对应的服务地址，失败时返回空字符串
     */
    val areaUrl: String
        get() = try {
            when (this) {
                CN -> CloudConfigEnv.domesticUrl()
                else -> CloudConfigEnv.regionUrl(code)
            }
        } catch (e: Throwable) {
            // With the empty result, checkUpdateUrl yields just "/v2/checkUpdate", and
            // createConfig passes that to the client.
            Log2.instance.e("AreaCode", "无效的url, 请确保您已接入 cloudconfig-env 模块", e)
            ""
        }

    /**
     * 创建一个配置客户端
     */
    fun createConfig(): ConfigClient {
        return ConfigClient(checkUpdateUrl())
    }
}
