package app.upload

import android.os.SystemClock
import app.balance.BalanceEvent
import app.event.EventDispatcher
import app.identity.AppContext
import app.track.AesCipher
import app.track.EventParams
import app.track.LogContext
import app.track.TrackEventUtil
import app.track.model.TrackCore
import com.oplus.nearx.track.internal.remoteconfig.RemoteConfigDefaults
import com.oplus.nearx.track.internal.remoteconfig.RemoteConfigManager
import config.DataType
import config.JsonConfig
import config.NetType
import org.json.JSONArray
import org.json.JSONObject
import track.upload.TrackUploadRequest
import trackevent.dao.TrackEventDao
import trackevent.entity.TrackEventItem

/**
 * Upload the stored track events of a single [appId] / [dataType] / [uploadType] in batches.
 *
 * - Determine upload host with primary + backup fallback.
 * - Load [TrackEventItem] records from [TrackEventDao].
 * - Decrypt events, attach feature switch extras, and build request JSON.
 * - Perform network request via [TrackUploadRequest].
 * - Remove uploaded events and update upload statistics on success.
 */
class TrackUploadTask(
    private val appId: Long,
    private val uploadType: Int,
    private val dataType: Int,
    eventNetType: NetType,
    private val trackEventDao: TrackEventDao,
    private val remoteConfigManager: RemoteConfigManager
) {
    /**
     * With PUBLICATION mode, concurrent first accesses may each build a request, but only one
     * instance is kept.
     */
    private val trackUploadRequest by lazy(LazyThreadSafetyMode.PUBLICATION) {
        TrackUploadRequest(appId)
    }

    /**
     * The global upload domain for the current [dataType], resolved in [upload].
     */
    private var uploadHost: String = ""

    /** Retry count on the same batch after query succeeds but upload fails. */
    private var tryCount = 0

    /**
     * Starting point for the next DAO query. It advances past the last row of each uploaded batch,
     * even if deleting that batch fails.
     */
    private var dataIndex = 0L

    private fun queryTrackEvents(): List<TrackEventItem> {
        // Returns at most SubSize rows from the table chosen by eventClass.
        return trackEventDao.query(dataIndex, SubSize, dataType, eventClass)
    }

    private fun removeTrackEventList(needRemoveTrackEventList: List<TrackEventItem>): Boolean {
        // Counts as success when at least one row is deleted, so a partial delete still reports
        // true.
        val removeSuccess = trackEventDao.delete(needRemoveTrackEventList) > 0
        LogContext.getLogger().debug(TAG,
            "appId[$appId] removeTrackEventList removeSuccess=$removeSuccess"
        )
        return removeSuccess
    }

    private val eventStore = TrackCore.getInstance(appId).getBalanceStore()

    /**
     * Selects the event table from the net type and upload type, so Wi-Fi and all-network events
     * are uploaded separately.
     */
    private val eventClass: Class<out TrackEventItem> = TrackEventUtil.getEventClass(eventNetType.code, uploadType)

    fun ensureInitialized() {
        // Loads the provider once, only if it has no value yet.
        if (AppContext.getProvider().getValue() == null) {
            AppContext.getProvider().load()
        }
    }
    fun packTrackData(upLoadStartTime: Long, listData: List<TrackEventItem>): JSONArray {
        val jsonArray = JSONArray()
        for (trackEventItem in listData) {
            // Items that fail to decrypt, decrypt to empty, or fail to parse are left out of the
            // request. They are still deleted with the rest of the batch after a successful
            // upload.
            val decryptData = decryptTrackData(trackEventItem) ?: continue
            if (decryptData.isEmpty()) continue
            try {
                val dataJson = buildTrackJson(decryptData, upLoadStartTime)
                dataJson?.let { jsonArray.put(it) }
            } catch (error: Exception) {
                LogContext.getLogger().error(ENG_TAG, LogContext.getStackTraceString(error))
            }
        }
        return jsonArray
    }

    fun buildTrackJson(decryptData: String, upLoadStartTime: Long): JSONObject? {
        return runCatching {
            // Malformed JSON is logged and returns null, which drops only that item.
            JSONObject(decryptData).also { dataJson ->
                val head = dataJson.optJSONObject("head")
                val body = dataJson.optJSONObject("body")
                if (head != null && body != null) {
                    // $event_access always leaves the body. It moves to the head only when the
                    // head has no value of its own.
                    val eventAccess = body.optString("\$event_access")
                    if (eventAccess.isNotEmpty()) {
                        body.remove("\$event_access")
                    }
                    if (!head.has("\$event_access") && eventAccess.isNotEmpty()) {
                        head.put("\$event_access", eventAccess)
                    }
                    // head_switch is consumed here: the extras go into the head and the flag is
                    // not sent. This happens only when both head and body exist.
                    if (body.has("head_switch")) {
                        val headSwitch = body.optLong("head_switch")
                        EventParams.fillExtras(appId, head, upLoadStartTime, headSwitch)
                        body.remove("head_switch")
                    }
                }
                LogContext.getLogger().debug(TAG,
                    "appId=[${appId}] dataType[${dataType}], classType=[${eventClass.simpleName}] dataJson=${TrackEventUtil.formatJson(dataJson)}")
            }
        }.onFailure { error ->
            LogContext.getLogger().error(ENG_TAG, LogContext.getStackTraceString(error))
        }.getOrNull()
    }

    fun decryptTrackData(trackEventItem: TrackEventItem): String? {
        val beginDecodeTime = SystemClock.elapsedRealtime()
        val decryptData = AesCipher.decryptWithFallback(
            trackEventItem.data,
            TrackCore.getInstance(appId).getSecretKey(),
            trackEventItem.encryptType
        )
        LogContext.getLogger().debug(TAG,
            "appId=[${appId}] dataType[${dataType}], classType=[${eventClass.simpleName}] event data do AES Decode spends time=${SystemClock.elapsedRealtime() - beginDecodeTime}")
        if ((decryptData == null) || decryptData.isEmpty()) {
            LogContext.getLogger().debug(TAG,
                "appId=[${appId}] dataType[${dataType}], classType=[${eventClass.simpleName}] decryptData is null}")
        }
        return decryptData
    }

    /**
     * Resolve the backup upload host for the current [dataType].
     */
    private fun getBackupHost(): String {
        // Any non-BIZ dataType falls back to the tech backup host.
        return if (dataType == DataType.BIZ.code) {
            RemoteConfigDefaults.getBizBackupHost()
        } else {
            RemoteConfigDefaults.getTechBackupHost()
        }
    }

    /**
     * Upload one batch and wait for server response.
     *
     * Strategy:
     * 1) Try primary host.
     * 2) Fallback to backup host if primary host is empty or request fails.
     * 3) Treat `code == 200` in response body as success.
     *
     * @return true when upload is accepted by server.
     */
    private fun uploadTrackEvents(needUploadTrackEventList: List<TrackEventItem>) : Boolean {
        var requestId = 0L
        // requestId stays 0 unless the callback runs before packTrackData. It is passed on as the
        // upload start time.
        EventDispatcher.requestTime { curExpGroup, i ->
            requestId = curExpGroup
        }
        val trackArray = packTrackData(requestId, needUploadTrackEventList)
        var requestHost = uploadHost
        // A blank primary host goes straight to the backup host, so only one request is made.
        val requestResult = if (requestHost.isBlank()) {
            if (dataType == DataType.BIZ.code) {
                LogContext.getLogger().debug(TAG,
                    "appId=[$appId] bizGlobalDomain is not configured, use bizBackupDomain uploadHost=${getBackupHost()}"
                )
            } else {
                LogContext.getLogger().debug(TAG,
                    "appId=[$appId] techGlobalDomain is not configured, use techBackupDomain uploadHost=${getBackupHost()}"
                )
            }
            requestHost = getBackupHost()
            trackUploadRequest.sendRequest(requestHost, trackArray.toString())
        } else {
            // First try the global domain.
            val upload = trackUploadRequest.sendRequest(
                requestHost,
                trackArray.toString()
            )
            if (upload.isSuccess()) {
                upload
            } else {
                if (dataType == DataType.BIZ.code) {
                    LogContext.getLogger().debug(TAG,
                        "appId=[$appId] bizGlobalDomain uploadHost=$uploadHost request error ${upload.getMessage()}, use bizBackupDomain uploadHost=${getBackupHost()}"
                    )
                } else {
                    LogContext.getLogger().debug(TAG,
                        "appId=[$appId] techGlobalDomain uploadHost=$uploadHost request error =${upload.getMessage()}, use techBackupDomain uploadHost=${getBackupHost()}"
                    )
                }
                // The backup is tried only when it is configured. Otherwise the primary host's
                // failed response is kept.
                if (!getBackupHost().isBlank()) {
                    // If the upload fails, try to use the standby domain name.
                    requestHost = getBackupHost()
                    trackUploadRequest.sendRequest(requestHost, trackArray.toString())
                } else {
                    // Return the failed response.
                    upload
                }
            }
        }

        val responseBody = String(requestResult.getBody())
        var isSuccess = false
        try {
            // Success needs both a successful transport result and "code" 200 in the body. An
            // unparsable body counts as failure.
            if (requestResult.isSuccess() && JsonConfig.Factory.parse(responseBody).getInt("code") == 200) {
                isSuccess = true
            }
        } catch (error: Exception) {
            LogContext.getLogger().error("UploadTask", LogContext.getStackTraceString(error))
        }
        LogContext.getLogger().info(TAG,
            "appId=[$appId] dataType[$dataType], classType=[${eventClass.simpleName}], size=[${needUploadTrackEventList.size}], result=[code:${requestResult.getCode()}, msg:\"${requestResult.getMessage()}\"] uploadHost=[$requestHost]"
        )
        return isSuccess
    }

    /**
     * 记录已上报埋点的事件时间
     */
    private fun saveUploadRecord(needRemoveTrackEventList: List<TrackEventItem>, uploadType: Int) {
        // Only when balance is enabled: stores the event times of the uploaded batch.
        if (remoteConfigManager.isBalanceEnabled()) {
            val event = BalanceEvent.create().apply {
                timingType = uploadType
                sequences = needRemoveTrackEventList.map {
                    it.eventTime
                }
            }
            eventStore.save(event)
        }
    }

    /**
     * Resolve the upload host, check the upload switch and host configuration, then upload in batches.
     */
    fun upload() {
        // Every non-BIZ dataType uses the tech upload host.
        uploadHost = if (dataType == DataType.BIZ.code) {
            remoteConfigManager.getBizUploadHost()
        } else {
            remoteConfigManager.getTechUploadHost()
        }

        // The global upload switch configured in the configuration center.
        if (!remoteConfigManager.isEnableUploadTrack()) {
            LogContext.getLogger().debug("UploadTask", "appId[$appId] dataType[$dataType] enableUploadTrack is false")
            return
        }

        // With no host at all, a config refresh is requested and nothing is read from the
        // database.
        if (uploadHost.isBlank() && getBackupHost().isBlank()) {
            // Neither host is configured, so no network request is made.
            LogContext.getLogger().error(TAG,
                "appId[$appId] dataType[$dataType] uploadHost is null or blank"
            )
            remoteConfigManager.requestUpdate()
            return
        }

        ensureInitialized()
        uploadInBatches()
    }

    fun uploadInBatches() {
        // Resets per call. Together with dataIndex, this makes each call walk the table from its
        // current position.
        tryCount = 0
        // Stop on an empty query, a short batch, or after RETRY_COUNT failed uploads in a row.
        while (tryCount < RETRY_COUNT) {
            val list = queryTrackEvents()
            if (list.isEmpty()) {
                LogContext.getLogger().debug("UploadTask", "埋点数据库为空")
                break
            } else {
                if (uploadTrackEvents(list)) {
                    // Upload succeeded, reset the retry count.
                    tryCount = 0
                    // Update the starting point for the next transmission.
                    dataIndex = list.last()._id + 1
                    // Upload records are saved only when rows were actually deleted, and never for
                    // TECH data.
                    if (removeTrackEventList(list)) {
                        // 埋点上传成功后保存统计数据
                        if (dataType != DataType.TECH.code) {
                            saveUploadRecord(list, uploadType)
                        }
                    }
                    // Upload success
                    TrackCore.getInstance(appId)
                        .getStatistics().getUploadStatistics().onUploadSuccess(
                            appId,
                            dataType, uploadType
                        )
                } else {
                    // Upload fails, increase the retry count and query the same batch again.
                    tryCount ++
                    LogContext.getLogger().debug(TAG,
                        "appId[$appId] dataIndex[$dataIndex] uploadTryCount[$tryCount] upload fail, and go on to upload"
                    )
                    continue
                }
                // If the data returned from the current query is less than SUB_SIZE, there will be no remaining data in the database after the upload is successful.
                if (list.size < SubSize) {
                    LogContext.getLogger().debug(TAG,
                        "appId[$appId] upload success, but size less than 100, upload end!"
                    )
                    break
                }
            }
        }
    }

    companion object {
        private const val SubSize = 100

        private const val ENG_TAG = "UploadTask"

        private const val TAG = "TrackUpload"

        private const val RETRY_COUNT = 3

    }
}
