/*
 * Runs the per-app pipeline that turns a track call into an encrypted database row. track builds
 * the TrackBean on one of two single-thread executors, chosen by EventRuleFilter.isRealtimeEvent,
 * so events on the same queue are handled in submission order. processEvent runs the blacklist and
 * then the rule and sampling filters. saveEvent encrypts and inserts the event, asks the balance
 * component to schedule an upload for non-tech data, and reports through the callback. Callback
 * codes are -100 when filtered, -200 when the insert fails and 200 when saved; if encryption
 * fails, no callback is made at all.
 */
package app.track.filter

import app.balance.BalanceEvent
import app.track.AesCipher
import app.track.EventParams
import app.track.JsonHelper
import app.track.LogContext
import app.track.TrackLogger
import app.track.model.TrackCore
import appconfig.ConfigRepository
import com.oplus.nearx.track.internal.record.TrackBean
import com.oplus.nearx.track.internal.remoteconfig.RemoteConfigManager
import com.oplus.nearx.track.internal.storage.db.app.track.entity.TrackEventAllNet
import com.oplus.nearx.track.internal.storage.db.app.track.entity.TrackEventHashAllNet
import com.oplus.nearx.track.internal.storage.db.app.track.entity.TrackEventHashWifi
import com.oplus.nearx.track.internal.storage.db.app.track.entity.TrackEventRealTime
import com.oplus.nearx.track.internal.storage.db.app.track.entity.TrackEventWifi
import config.DataType
import config.NetType
import config.ReportType
import dispatch.EventDispatcher
import org.json.JSONObject
import trackentity.TrackEventEntity
import trackevent.dao.TrackEventDao
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.ThreadFactory

/**
 * Description Dispatch Event to Database
 * Support multi appId Handler
 */
internal class TrackEventDispatcher(
    private val appId:Long,
    private val trackEventDao: TrackEventDao,
    private val remoteConfigManager: RemoteConfigManager,
) {

    /**
     * Realtime events get their own thread so they do not queue behind timing events; both thread
     * names carry the appId.
     */
    private val timingExecutor: ExecutorService = Executors.newSingleThreadExecutor(ThreadFactory { runnable ->
        Thread(runnable, "track_timing_task_$appId")
    })

    private val realTimeExecutor: ExecutorService = Executors.newSingleThreadExecutor(ThreadFactory { runnable ->
        Thread(runnable, "track_realTime_task_$appId")
    })

    /**
     * Picks the table entity from the upload and network types. For example, HASH with a Wi-Fi net
     * type gives TrackEventHashWifi, and any upload type other than REALTIME or HASH goes to the
     * plain AllNet or Wifi tables. Returns null when encryption fails.
     */
    private fun buildDbEntity(trackBean: TrackBean): TrackEventEntity? {
        val isAllNet = trackBean.event_net_type.code == NetType.NET_TYPE_ALL_NET.code
        val uploadType: Int = trackBean.upload_type
        val dataType: Int = trackBean.data_type
        val json: JSONObject = EventParams.buildEventJson(trackBean, appId)
            TrackLogger.debug(
                LogContext.context,
                "TrackRecord",
                "appId=[$appId] uploadType[$uploadType], track event unencrypted data=[${JsonHelper.formatJson(json)}]"
            )
        // The event JSON is encrypted with the encryptKey from this app's config. Only the
        // encrypted string is stored.
        val encrypted: String? = AesCipher.encryptWithFallback(
            json.toString(),
            ConfigRepository.instance.getConfig(appId).encryptKey
        )
        if (encrypted == null) {
            TrackLogger.warn(
                LogContext.context,
                "TrackRecord",
                "appId=[$appId], result=[success:false, msg:\"event encrypt failed\"], data=[${json.toString()}]"
            )
            return null
        }


        val result  = when {
            // Realtime rows ignore the network type.
            uploadType == ReportType.REALTIME.code -> TrackEventRealTime(
                0L,
                encrypted,
                trackBean.event_time,
                0,
                false,
                0,
                1,
                dataType
            )
            uploadType == ReportType.HASH.code -> if (isAllNet) {
                TrackEventHashAllNet(0L,encrypted,trackBean.event_time,0,false,0,1,dataType)
            } else {
                TrackEventHashWifi(0L,encrypted,trackBean.event_time,0,false,0,1,dataType)
            }
            else -> if (isAllNet) {
                TrackEventAllNet(0L,encrypted,trackBean.event_time,0,false,0,1,dataType)
            } else {
                TrackEventWifi(0L,encrypted,trackBean.event_time,0,false,0,1,dataType)
            }
        }
        return result
    }


    private fun filterEvent(trackBean: TrackBean): TrackBean? {
        // The blacklist hands back the same bean, possibly with fields stripped, so passing
        // trackBean rather than focus to checkSampling below gives the same result.
        val focus: TrackBean? = EventBlackListFilter.filter(trackBean, appId)
        if (focus == null) {
            TrackLogger.warn(
                LogContext.context,
                "TrackRecord",
                "appId=[$appId], result=[success:false, msg:\"event is filtered by the blacklist\"], data=[$trackBean]"
            )
            return null
        }
        return EventRuleFilter.checkSampling(trackBean, appId)
    }


    private fun saveEvent(trackBean: TrackBean, callback: (Int, Boolean,Boolean,Int) -> Unit) {
        val isRealTime = trackBean.is_realtime
        val uploadType: Int = trackBean.upload_type
        val dataType: Int = trackBean.data_type
        var code = 0
        val entity = buildDbEntity(trackBean)
        entity ?: return

        // The DAO reports a failed insert as -1.
        val rowId: Int = trackEventDao.insert(listOf(entity))
        var isSuccess = false
        // Compute if insert success
        isSuccess = rowId != -1
        if (!isSuccess ) {
            code = -200
            TrackLogger.warn(
                LogContext.context,
                "TrackRecord",
                "appId=[$appId], result=[success:false, msg:\"event save database failed\"], data=[$trackBean]"
            )
            callback(rowId,isRealTime,isSuccess,code)
            return
        }

        // Tech data is stored but not passed to requestUpload.
        val isTech = dataType == DataType.TECH.code

        if (isSuccess && !isTech) {
            requestUpload(trackBean)
        }


        // On success, the callback receives this upload index in place of the raw rowId.
        val index = TrackCore.appRegistry.getAppCore(appId).getStorage()
            .getStrategy().getUploadIndex(appId, dataType,uploadType = uploadType, rowId = rowId)
        code = 200
        // Do Callback
     callback(index,isRealTime,isSuccess,code)
    }



    private fun processEvent(
        trackBean: TrackBean,
        callback: (TrackBean, Int, Boolean, Boolean, Int) -> Unit
    ) {
        TrackLogger.warn(
            LogContext.context,
            "TrackEvent",
            "appId=[$appId], data=[$trackBean]]")
        val focus = filterEvent(trackBean)

        if (focus == null) {
            val rowId = 0
            val isSuccess = false
            // Filtered events are reported with rowId 0, isSuccess false, realtime false and code
            // -100.
            val code = -100
            callback(trackBean, rowId, isSuccess, false, code)
            return
        }
        // Event filter passed, try to save to database
        saveEvent(focus) { rowId, isRealTime,isSuccess, code ->
                callback(focus, rowId, isSuccess, isRealTime, code)
        }
    }



    private fun requestUpload(trackBean: TrackBean) {
        val finalUploadType: Int = trackBean.upload_type
        // Nothing is recorded when remote config is disabled. Otherwise the event time and upload
        // type go to the app's balance component as a BalanceEvent.
        if (remoteConfigManager.isRemoteEnabled()) {
            val balance = TrackCore.appRegistry.getAppCore(appId).getBalance()
            val event = BalanceEvent.obtain()
            event.apply {
                timingType = finalUploadType
                timestamps = listOf(trackBean.event_time)
            }.also {
                balance.record(it)
            }
        }
    }

    fun track(
        eventGroup: String,
        eventId: String,
        properties: JSONObject,
        callBack: ((TrackBean, Int, Boolean, Boolean, Int) -> Unit),
    ) {
        // Building the bean and running the whole pipeline both happen on the executor thread, not
        // on the caller's thread.
        val task = Runnable {
            var traceParent = 0L
            var traceState = 1
            // The bean takes traceParent and traceState as they stand when TrackBean is
            // constructed. The defaults 0 and 1 are kept unless the listener has already run by
            // then.
            EventDispatcher.instance.addListener { parent, state ->
                traceParent = parent
                traceState = state
            }
            val trackData = TrackBean(
                eventGroup,
                eventId,
                traceParent,
                properties.toEventInfo(), traceState
            )
            processEvent(trackData, callBack)
        }
        // The queue is chosen from the rule map before any filtering, so events that are later
        // dropped still pass through the queue they were assigned to.
        if (EventRuleFilter.isRealtimeEvent(appId, eventGroup, eventId)) {
            realTimeExecutor.execute(task)
        } else {
            timingExecutor.execute(task)
        }
    }
}
