/*
 * Uploads the stored balance completeness records for one app and asks for their removal only
 * after the server confirms. run first reads the primary and backup hosts and stops if both are
 * blank. uploadBalance then checks CTA consent and that this is the upload process, loads the
 * three kinds of completeness lists, and builds one JSON body from them. uploadData wraps that
 * body with a config head and posts it to the primary host, falling back to the backup host. It
 * reports success only when the HTTP response succeeds and its JSON code is 200.
 */
package app.balance

import balance.BalanceStore
import com.oplus.nearx.track.internal.remoteconfig.GlobalConfigHelper
import com.oplus.nearx.track.internal.remoteconfig.RemoteConfigManager
import config.JsonConfig
import track.upload.BalanceUploadRequest
import app.track.BalanceJson
import app.track.EventParams
import app.track.JsonFormatter
import app.track.context
import app.track.describe
import core.AppContext
import org.json.JSONObject

/**
 * balance 上传任务
 */
internal class BalanceUploadTask(
    private val appId: Long,
    private val balanceEventDao: BalanceStore,
    private val remoteConfigManager: RemoteConfigManager,
    private val balanceUploadRequest: BalanceUploadRequest
) : Runnable {

    /**
     * Both hosts are set in run before uploadBalance is called, and an empty value means the host
     * is not configured.
     */
    private var uploadHost: String = ""
    private var backUploadHost: String = ""

    /**
     * 上传数据
     * @param appId Long
     * @param balanceData JSONObject
     * @return Boolean
     */
    private fun uploadData(appId: Long, balanceData: JSONObject): Boolean {
        var success = false

        val head = EventParams.buildConfigParams(appId, remoteConfigManager.config)
        val request = JSONObject()
        request.put("head", head)
        request.put("body", balanceData)
        var targetUrl = uploadHost
        // When the primary host is blank, the request goes straight to the backup; in that case
        // run has already made sure the backup is not also blank.
        val response = if (uploadHost.isBlank()) {
            context().info(
                "TrackBalance",
                    "appId=" + "[" + appId + "] globalDomain is not configured, use backUploadHost=$backUploadHost"
            )
            targetUrl = backUploadHost
            balanceUploadRequest.sendRequest(targetUrl, request.toString())
        } else {
            // If the primary response failed and a backup host exists, the backup's response
            // replaces the first one; otherwise the first response is kept, even if it failed.
            balanceUploadRequest.sendRequest(targetUrl, request.toString()).let { firstResponse ->
                if (!firstResponse.isSuccess()) {
                    context().info(
                        "TrackBalance",
                        "appId[" + appId + "] balance uploadHost=" + uploadHost + " request error " + firstResponse.message() + ", use backUploadHost=" + backUploadHost
                    )
                    // 主域名请求失败时改用备用域名重试
                    if (!backUploadHost.isBlank()) {
                        targetUrl = backUploadHost
                        return@let balanceUploadRequest.sendRequest(targetUrl, request.toString())
                    }
                }
                firstResponse
            }
        }

        context().info(
            "TrackBalance",
            "appId[" + appId + "] balance upload success" + "\t " + balanceData
        )

        context().info(
            "TrackBalance",
            "appId[" + appId + "] balance upload data:\n " + JsonFormatter.format(request)
        )

        val content = String(response.body(), Charsets.UTF_8)
        // targetUrl names the host that produced this response, whether primary or backup.
        val responseContent = "code=[" + response.code() + "], msg=[" + response.message() + "], body=[$content], uploadHost = [" + targetUrl + "]"
        // Transport success alone is not enough: the body must also parse and carry code 200. A
        // parse failure is logged and leaves success false.
        if (response.isSuccess()) {
            try {
                JsonConfig.create(content).let { json ->
                    if (json.getInt("code") == 200) {
                        success = true
                    }
                }
            } catch (exception: Exception) {
                context().error(
                    "TrackBalance",
                    describe(exception)
                )
            }
        }

        context().info(
            "TrackBalance",
            "appId[" + appId + "] balance data upload success:" + success + "    responseContent:" + responseContent
        )
        return success
    }

    /**
     * 上报balance信息
     */
    private fun uploadBalance() {
        if (!AppContext.isCtaOpen()) {
            context().info(
                "TrackBalance",
                "appId[" + appId + "]" + " isCtaOpen():" +
                        " false"
            )
            return
        }
        if (!AppContext.isUploadProcess()) {
            context().info(
                "TrackBalance",
                "upload: appId[" + appId + "]" + " current process isn't upload process"
            )
            return
        }
        val completenessList = balanceEventDao.getCompleteness()
        val realTimeCompletenessList = balanceEventDao.getRealtimeCompleteness()
        val hashCompletenessList = balanceEventDao.getHashCompleteness()
        // Stops only when all three lists are null or empty; a single non-empty list is enough to
        // upload.
        if (completenessList.isNullOrEmpty() && realTimeCompletenessList.isNullOrEmpty() && hashCompletenessList.isNullOrEmpty()) {
            context().error(
                "TrackBalance",
                "appId[" + appId + "] balance data is null, don't upload"
            )
            return
        }
        BalanceJson.build(completenessList, realTimeCompletenessList, hashCompletenessList).apply {
            //上传成功之后删除已上报的数据
            if (uploadData(appId, this)) {
                // Only the lists that were sent are passed for removal, and only after uploadData
                // returns true; on failure nothing is removed, so the records remain for a later
                // task.
                balanceEventDao.removeEvents(completenessList)
                balanceEventDao.removeEvents(realTimeCompletenessList)
                balanceEventDao.removeEvents(hashCompletenessList)
                context().info(
                    "TrackBalance",
                    "appId[" + appId + "] balance upload&&clear success" + "\t " + this
                )
            }
        }
    }

    override fun run() {
        // 上报balance数据
        uploadHost = remoteConfigManager.uploadHost
        backUploadHost = GlobalConfigHelper.getBackUploadHost()
        // With no host at all, the hosts are reset and nothing is read or removed.
        if (uploadHost.isBlank() && backUploadHost.isBlank()) {
            remoteConfigManager.resetUploadHosts()
            context().error(
                "TrackBalance",
                "appId[" + appId + "]" + " uploadHost and backUploadHost is blank"
            )
            return
        }

        uploadBalance()
    }
}
