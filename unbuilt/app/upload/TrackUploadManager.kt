/*
 * Decides where and how one appId's track events get uploaded. Calls either run here or are
 * forwarded through ContentResolver.call to TrackProvider, based on
 * AppContext.isEnableUploadProcess. Local flushes are gated by canUpload and then run
 * TrackUploadTask instances, which query the event store in blocking batches. Single beans go to
 * the realtime or batch queue. A typed flush first drains the realtime queue for that data type,
 * then runs the all-network task, and runs the wifi-only task only while on wifi.
 */
package app.upload

import android.content.Context
import android.os.Bundle
import app.identity.AppContext
import app.provider.TrackProvider
import app.track.LogContext
import app.track.NetworkUtil
import app.track.ProcessUtil
import app.upload.queue.BatchUploader
import app.upload.queue.RealtimeUploader
import com.oplus.nearx.track.internal.record.TrackBean
import com.oplus.nearx.track.internal.remoteconfig.RemoteConfigManager
import config.DataType
import config.NetType
import config.ReportType
import trackevent.dao.TrackEventDao

class TrackUploadManager(
    private val appId: Long,
    private val trackEventDao: TrackEventDao,
    private val remoteConfigManager: RemoteConfigManager
) : TrackUploader {

    /**
     * Both uploaders get this manager as a back-reference during construction, so they can call
     * back into it.
     */
    val batchUploader = BatchUploader(appId, this)
    private val realtimeUploader = RealtimeUploader(appId, this)
    /**
     * Used only for contentResolver in the three remote-forwarding methods; the connectivity
     * checks fetch AppContext.getContext() afresh.
     */
    private val context: Context = AppContext.getContext()

    /**
     * Sends one bean straight to the network, without the queues or the DAO. Unlike the flush
     * methods, it does not check isEnableUploadProcess, so it uploads from whichever process calls
     * it.
     */
    override fun uploadWithTrackBean(oneTrackBean: TrackBean) {
        LogContext.getLogger().debug(TAG,
            "appId=[$appId] trackBean=[$oneTrackBean] uploadWithTrackBean isMainProcess=${ProcessUtil.isMainProcess()}, " +
                "enableUploadProcess =${AppContext.isEnableUploadProcess()}")
        if (!canUpload()) {
            return
        }
        // Hosts come from the bean's data_type. For BIZ the primary comes from remote config and
        // the backup from defaults; an unknown data_type leaves both empty.
        val uploadHost: String = UploadDomainResolver.getUploadDomain(oneTrackBean.data_type, remoteConfigManager)
        val backupHost: String = UploadDomainResolver.getBackupDomain(oneTrackBean.data_type)
        TrackBeanUploadTask(
            appId,
            uploadHost,
            backupHost,
            oneTrackBean,
            remoteConfigManager
        ).upload()
    }

    /**
     * Runs flushByDataType once for BIZ and once for TECH, in that order, after both gates pass.
     */
    override fun flushAll() {
        LogContext.getLogger().debug(TAG,
            "appId=[$appId] flushAll isMainProcess=${ProcessUtil.isMainProcess()}, " +
                "enableUploadProcess =${AppContext.isEnableUploadProcess()}")
        if (!canUpload()) {
            return
        }
        // A false result has already forwarded a remote "flush" carrying only appId.
        if (!checkUploadEnabled()) return
        flushByDataType(DataType.BIZ.code)
        flushByDataType(DataType.TECH.code)
    }

    override fun flush(
        uploadType: Int,
        dataType: Int
    ) {
        // Only logged; the routing decision rests on isEnableUploadProcess, not on this value.
        val isMainProcess = ProcessUtil.isMainProcess()
        LogContext.getLogger().debug(TAG,
            "appId=[$appId] dataType=[$dataType] flush isMainProcess=$isMainProcess, " +
                "enableUploadProcess =${AppContext.isEnableUploadProcess()}, uploadType=$uploadType")
        if (!canUpload()) {
            return
        }
        // When this process may not upload, the remote call carries no uploadType or dataType, so
        // the requested type is not passed along.
        if (!checkUploadEnabled()) return
        when (uploadType) {
            // REALTIME only runs the stored-event task; it does not flush realtimeUploader's
            // in-memory queue.
            ReportType.REALTIME.code -> uploadRealtime(dataType)
            // HASH and TIMING first flush queued realtime beans of this dataType, then upload over
            // any network. Wifi-only rows are added only when wifi is currently connected.
            ReportType.HASH.code -> {
                realtimeUploader.flush(dataType)
                uploadHashData(dataType)
                if (NetworkUtil.instance.isWifiNetwork(AppContext.getContext())) {
                    uploadHashWifi(dataType)
                }
            }

            ReportType.TIMING.code -> {
                realtimeUploader.flush(dataType)
                uploadTiming(dataType)
                if (NetworkUtil.instance.isWifiNetwork(AppContext.getContext())) {
                    uploadTimingWifi(dataType)
                }
            }

            else -> {
                // An unknown uploadType uploads nothing and is only logged.
                LogContext.getLogger().warn(TAG,
                    "uploadType=[$uploadType] is error")
            }
        }
    }

    /**
     * Order is: realtime queue, timing on all networks, hash on all networks, then both wifi-only
     * tables when on wifi. Each step blocks until its batches finish.
     */
    private fun flushByDataType(dataType: Int) {
        realtimeUploader.flush(dataType)
        uploadTiming(dataType)
        uploadHashData(dataType)
        if (NetworkUtil.instance.isWifiNetwork(AppContext.getContext())) {
            uploadTimingWifi(dataType)
            uploadHashWifi(dataType)
        }
    }

    /**
     * Has a side effect: when this process may not upload, it forwards a full remote flush before
     * returning false.
     */
    private fun checkUploadEnabled(): Boolean {
        if (!AppContext.isEnableUploadProcess()) {
            LogContext.getLogger().debug(TAG,
                "appId=[$appId] not allow upload in this process, it will be execute in main process"
            )
            flushRemote(appId)
            return false
        }
        return true
    }

    /**
     * Delegates straight to the batch queue, without the canUpload or process checks.
     */
    override fun flushPending() {
        batchUploader.flushPending()
    }

    /**
     * Skips canUpload and chooses between local threshold handling and forwarding the count, with
     * both types, to the provider.
     */
    override fun flushChecked(
        eventCount: Int,
        uploadType: Int,
        dataType: Int
    ) {
        LogContext.getLogger().debug(TAG,
            "appId=[$appId] flushChecked count=$eventCount, uploadType=$uploadType, dataType=$dataType, " +
                "enableUploadProcess=${AppContext.isEnableUploadProcess()}"
        )
        if (AppContext.isEnableUploadProcess()) {
            flushChecked(appId, eventCount, uploadType, dataType)
        } else {
            flushCheckRemote(appId, eventCount, uploadType, dataType)
        }
    }

    override fun flushWithTrackBean(trackBean: TrackBean) {
        if (AppContext.isEnableUploadProcess()) {
            // Only REALTIME beans go to the realtime queue; HASH, TIMING and any unknown type go
            // to the batch queue.
            if (trackBean.upload_type == ReportType.REALTIME.code) {
                realtimeUploader.enqueue(trackBean)
            } else {
                batchUploader.enqueue(trackBean)
            }
        } else {
            flushWithTrackBeanRemote(appId, trackBean)
        }
    }

    /**
     * Each helper builds a fresh TrackUploadTask that differs only in report type and network
     * type. upload() runs on the calling thread, sending batches of up to 100 until a short or
     * empty batch or three failures in a row.
     */
    private fun uploadHashData(dataType: Int) {
        TrackUploadTask(
            appId,
            ReportType.HASH.code,
            dataType,
            NetType.NET_TYPE_ALL_NET,
            trackEventDao,
            remoteConfigManager
        ).upload()
    }

    private fun uploadHashWifi(dataType: Int) {
        TrackUploadTask(
            appId,
            ReportType.HASH.code,
            dataType,
            NetType.NET_TYPE_WIFI,
            trackEventDao,
            remoteConfigManager
        ).upload()
    }

    private fun uploadRealtime(dataType: Int) {
        TrackUploadTask(
            appId,
            ReportType.REALTIME.code,
            dataType,
            NetType.NET_TYPE_ALL_NET,
            trackEventDao,
            remoteConfigManager
        ).upload()
    }

    private fun uploadTimingWifi(dataType: Int) {
        TrackUploadTask(
            appId,
            ReportType.TIMING.code,
            dataType,
            NetType.NET_TYPE_WIFI,
            trackEventDao,
            remoteConfigManager
        ).upload()
    }

    private fun uploadTiming(dataType: Int) {
        TrackUploadTask(
            appId,
            ReportType.TIMING.code,
            dataType,
            NetType.NET_TYPE_ALL_NET,
            trackEventDao,
            remoteConfigManager
        ).upload()
    }

    /**
     * The appId parameter shadows the field; callers pass the same value.
     */
    private fun flushChecked(
        appId: Long,
        eventCount: Int,
        uploadType: Int,
        dataType: Int
    ) {
        if (uploadType == ReportType.REALTIME.code) {
            realtimeUploader.flush(dataType)
        } else {
            if (uploadType == ReportType.HASH.code) {
                val hashThreshold = remoteConfigManager.getHashUploadCount()
                // With a remote hash count of 50, eventCount 50 uploads at once, while 49
                // schedules an upload after the remote hash interval.
                if (eventCount >= hashThreshold) {
                    batchUploader.uploadHashNow(dataType)
                } else {
                    val hashExpire = remoteConfigManager.getHashUploadInterval()
                    batchUploader.scheduleHashUpload(hashExpire, dataType)
                }
            } else {
                // Reached for TIMING and also for any unknown uploadType, which are treated as
                // timing.
                val timingThreshold = remoteConfigManager.getTimingUploadCount()
                if (eventCount >= timingThreshold) {
                    batchUploader.uploadTimingNow(dataType)
                } else {
                    val timingExpire = remoteConfigManager.getTimingUploadInterval()
                    batchUploader.scheduleTimingUpload(timingExpire, dataType)
                }
            }
        }
    }

    /**
     * The bundle keys "num", "uploadType", "dataType" and "appId" and the method name "flushCheck"
     * must match what the provider reads.
     */
    fun flushCheckRemote(appId: Long, eventCount: Int, uploadType: Int, dataType: Int) {
        LogContext.getLogger().debug(TAG,
            "appId=[$appId] flushCheckRemote count=$eventCount, uploadType=$uploadType, " +
                "dataType=$dataType " +
                "enableUploadProcess=${AppContext.isEnableUploadProcess()}"
        )
        try {
            val bundle = Bundle() // 数据传输载体
            bundle.putLong("appId", appId)
            bundle.putInt("num", eventCount)
            bundle.putInt("uploadType", uploadType)
            bundle.putInt("dataType", dataType)
            // The reply bundle is ignored. Any throwable, such as a missing provider, is caught
            // and logged at debug level only.
            context.contentResolver.call(
                TrackProvider.getUri(),
                "flushCheck",
                null,
                bundle
            )
        } catch (error: Throwable) {
            LogContext.getLogger().debug(TAG,
                "appId=[$appId] dataType=[$dataType] flushCheckRemote: error=$error"
            )
        }
    }

    private fun flushWithTrackBeanRemote(
        appId: Long,
        trackBean: TrackBean
    ) {
        LogContext.getLogger().debug(TAG,
            "appId=[$appId] flushWithTrackBeanRemote trackBean=$trackBean" +
                " enableUploadProcess=${AppContext.isEnableUploadProcess()}"
        )
        try {
            val bundle = Bundle() // 数据传输载体
            bundle.putLong("appId", appId)
            // The bean crosses the process boundary as a JSON string built by TrackBean.toJson.
            bundle.putString("trackBean", TrackBean.toJson(trackBean).toString())
            context.contentResolver.call(
                TrackProvider.getUri(),
                "flushWithTrackBean",
                null,
                bundle
            )
        } catch (error: Throwable) {
            // Unlike the other two forwarders, failures here are logged at error level.
            LogContext.getLogger().error(TAG,
                "appId=[$appId] trackBean=[$trackBean] flushWithTrackBeanRemote: error=$error"
            )
        }
    }

    /**
     * Sends only appId, so the receiving side gets no upload or data type for this flush.
     */
    fun flushRemote(
        appId: Long
    ) {
        LogContext.getLogger().debug(TAG,
            "appId=[$appId] flushRemote"
        )
        try {
            val bundle = Bundle() // 数据传输载体
            bundle.putLong("appId", appId)
            context.contentResolver.call(
                TrackProvider.getUri(),
                "flush",
                null,
                bundle
            )
        } catch (error: Throwable) {
            LogContext.getLogger().debug(TAG,
                "appId=[$appId] flushRemote: error=$error"
            )
        }
    }

    private fun canUpload(): Boolean {
        val appContext = AppContext
        // Both the AppContext request switch and live connectivity must hold. The log uses its own
        // tag and is written only when the check fails.
        val connected = appContext.isNetRequestEnabled() && NetworkUtil.instance.isNetworkConnected(appContext.getContext())
        if (!connected) {
            LogContext.getLogger().debug("UploadTaskStart", "appId=[$appId], flush isCanUpload:$connected")
        }
        return connected
    }

    companion object {
        private const val TAG = "TrackUploadManager"
    }
}
