/*
 * Adds a header listing each product's config version to every outgoing request, then reads the
 * same header back from the response. intercept builds the version list through
 * buildConfigVersions, sends the rewritten request, and passes any returned header value to
 * applyUpdateResult. That method splits the value into product:version pairs. Pairs with the
 * compass prefix go into each app's config, and the rest are sent to the default track API's
 * updateCloudCtrl.
 */
package cloudconfig

import app.track.logger
import app.track.model.TrackCore
import la.c_2
import okhttp3.Interceptor
import okhttp3.Response
import remoteconfig.ConfigRepository
import upload.TrackUploadManager

/**
 * 云控配置版本拦截器：请求时在 header 中带上各产品的配置版本，
 * 并根据响应 header 中返回的版本更新对应配置，解析失败时版本为0
 */
class CloudCtrlInterceptor : Interceptor {
    companion object {
        private const val TAG = "CloudCtrlUpdateInterceptor"
    }

    /**
     * For "compass_a:3,50351:x,9:2", the first pair sets version 3 on every app. The second calls
     * updateCloudCtrl with 50351 and version 0, because x is not a number. The third uses 1281
     * with version 2. A pair without a colon is skipped.
     */
    fun applyUpdateResult(value: String) {
        logger.i("GatewayUpdate", "gateway exists update, result=[$value]")
        val parts = value.split(",")
        loop@for (part in parts) {
            val keyValue = part.split(":")
            if (keyValue.size < 2) {
                continue
            }
            val productId = keyValue.first()
            val version = keyValue[1].toIntOrNull() ?: 0
            if (productId.startsWith("compass_")) {
                // A failure here is logged and stops the remaining apps for this pair, but parsing
                // goes on with the next pair.
                try {
                    ConfigRepository.appIds()?.forEach {
                        TrackCore.getApp(it).config().setProductVersion(productId, version)
                    }
                } catch (error: Throwable) {
                    logger.e(TAG, "Throwable error=[$error]")
                }
                continue@loop
            }
            val trackApi = TrackCore.defaultApi()
            if (trackApi != null) {
                val uploadManager = trackApi.uploadManager() as TrackUploadManager
                // 随机延迟 0 ~ 10 分钟
                val randomTime = c_2.f(0, 10 * 60 * 1000.toLong())
                if ("50351" == productId) {
                    uploadManager.trackApi().updateCloudCtrl(
                        50351,
                        randomTime,
                        productId,
                        version
                    )
                } else {
                    uploadManager.trackApi().updateCloudCtrl(
                        1281,
                        randomTime,
                        productId,
                        version
                    )
                }
            } else {
                logger.w(TAG, "trackApi for app is null")
            }
        }
    }

    private fun buildConfigVersions(): String {
        // LinkedHashMap keeps first-seen order. A product reported by several apps keeps its first
        // position but takes the last app's version. With no app ids, the result is an empty
        // string.
        val versions = LinkedHashMap<String, String>()
        ConfigRepository.appIds()?.forEach { appId ->
            val trackApp = TrackCore.getApp(appId)
            trackApp.config().productVersions().forEach { productVersion ->
                logger.i(TAG, "appId=[$appId] productVersion=$productVersion")
                versions.put(productVersion.first, productVersion.second.toInt().toString())
            }
        }
        return versions.map { "${it.key}:${it.value}" }.joinToString(separator = ",")
    }

    override fun intercept(chain: Interceptor.Chain): Response {
        val version = buildConfigVersions()

        val actualRequest = chain
            .request()
            .newBuilder()
            .header("TAP-APP-CONF-VER", version)
            .build()

        // 意思是这里会处理服务器返回的信息
        val response = chain.proceed(actualRequest)
        response.header("TAP-APP-CONF-VER")?.let {
            applyUpdateResult(it)
        }
        return response
    }
}
