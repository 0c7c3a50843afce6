/*
 * Applies the remote whitelist rules that decide whether an event is kept, how it is stored and
 * uploaded, and whether this device falls inside the event's sampling ranges. checkSampling
 * fetches the rule map and runs filterByRule. filterByRule rejects events without a rule when the
 * map is non-empty and copies the rule's settings onto the bean through applyRule. checkSampling
 * then tests the device's DUID bucket against the bean's sample intervals. isRealtimeEvent reads
 * the same map earlier, before the bean exists, so the dispatcher can choose a queue.
 */
package app.track.filter

import app.track.DeviceInfo
import app.track.DuidHelper
import app.track.LogContext
import app.track.TrackLogger
import app.track.TrackTypeManager
import app.track.model.TrackCore
import com.oplus.nearx.track.internal.record.TrackBean
import com.oplus.nearx.track.internal.remoteconfig.cloudconfig.entity.EventRuleEntity
import config.NetType
import config.ReportType

/**
 * Description Event Rule Filter Processor.
 */
internal object EventRuleFilter {

    /**
     * Expects ranges like "[0-500],[900-1000]". With ratio 950 the second range matches and the
     * result is true. Bounds are inclusive and reversed bounds are swapped. More than 10 ranges,
     * or any piece that fails to parse, yields false.
     */
    private fun isInSampleInterval(
        signalToNoiseRatio: Int,
        intervals: String
    ): Boolean {
        try {
            val reportSNR: List<String> = intervals.split(",")
            if (reportSNR.size <= 10) { // Interference cannot exceed 10
                for (interferenceStr in reportSNR) {
                    // Drops the first and last character of each piece, which are taken to be the
                    // brackets, then splits the rest on "-".
                    var interferenceInterval: List<String> =
                        interferenceStr.substring(1, interferenceStr.length - 1).split(
                            "-"
                        )
                    var start: Int = interferenceInterval[0].toInt()
                    var end: Int = interferenceInterval[1].toInt()
                    if (start > end) {
                        val tmp = start
                        start = end
                        end = tmp
                    }
                    if (end >= signalToNoiseRatio && signalToNoiseRatio >= start) {
                        return true
                    }

                }
            } else {
                TrackLogger.error(
                    LogContext.context,
                    "TrackExt",
                    "sample interval more than 10"
                )
            }
        } catch (ex: Exception) {
            TrackLogger.error(
                LogContext.context,
                "TrackExt",
                "sampleIntervals exception:$ex"
            )
        }
        return false
    }

    /**
     * Overwrites the bean's header, type, upload, data-type and sampling fields with the rule's
     * values.
     */
    private fun applyRule(track: TrackBean,rule: EventRuleEntity) {
        track.head_switch = rule.headSwitch
        track.track_type = rule.trackType
        track.upload_type = rule.uploadType
        track.data_type = rule.dataType
        (rule.samplingIntervals).also {
            track.event_sample_intervals = it
        }
        // Realtime rules leave event_net_type as it was. Any other acceptNetType value than "WIFI"
        // means all networks.
        if (rule.uploadType != ReportType.REALTIME.code) {
            track.event_net_type = when (rule.acceptNetType) {
                "WIFI" -> NetType.NET_TYPE_WIFI
                else -> NetType.NET_TYPE_ALL_NET
            }
        }
    }



    /**
     * Returns false for a non-positive appId, a blank group or id, a missing or empty rule map, or
     * a rule whose uploadType is not realtime. With an empty map, events therefore go to the
     * timing queue even though filterByRule accepts them.
     */
    fun isRealtimeEvent(appId: Long, eventGroup: String, eventId: String): Boolean {
        var isRealtimeEvent = false
        if (appId > 0 && !eventGroup.isBlank() && !eventId.isBlank()) {
            val remoteConfig = TrackCore.appRegistry.getAppCore(appId).getRemoteConfig()
            val eventRuleMap = remoteConfig.getRuleMap() // Remote whitelist map ...
            if (eventRuleMap != null && eventRuleMap.isNotEmpty()) {
                val entity: EventRuleEntity? = eventRuleMap[eventGroup + "_" + eventId]
                if (entity != null && ReportType.REALTIME.code == entity.uploadType) {
                    isRealtimeEvent = true
                }
            }
        }
        return isRealtimeEvent
    }

    fun checkSampling(trackBean: TrackBean, appId: Long): TrackBean? {
        val remoteConfig = TrackCore.appRegistry.getAppCore(appId).getRemoteConfig()
        val eventFilterMap = remoteConfig.getRuleMap()
        var bean = filterByRule(appId, trackBean, eventFilterMap)
        // Cover event_sample_intervals == ""
        if (bean != null && !bean.event_sample_intervals.isBlank() && bean.event_sample_intervals != "[0-100000]") {
            // Sampling is skipped when the intervals are blank or exactly "[0-100000]". Otherwise
            // the device's DUID bucket must fall inside one of the ranges.
            val deviceId = DuidHelper.instance
                .getDuidBucket(
                    DeviceInfo.instance.getDeviceId().toString()
                )
            if (!isInSampleInterval(deviceId,bean.event_sample_intervals)) {
                TrackLogger.warn(
                    LogContext.context,
                    "TrackRecord",
                    "appId=[$appId], result=[success:false, msg:\"event is not on the sample intervals\"], data=[$trackBean]"
                )
                // The event is dropped for this device, and the warning is logged.
                bean = null
            }
        }
        return bean
    }

    fun filterByRule(
        appId: Long,
        trackBean: TrackBean,
        filterMap: Map<String, EventRuleEntity>,
    ): TrackBean? {

        // Apply Remote Filter map first
        var bean: TrackBean? = null
        // An empty map means no whitelist is set: every event passes unchanged, and no rule is
        // applied.
        if (filterMap.isEmpty()) {
            bean = trackBean
            return bean
        }
        val rule = filterMap[trackBean.event_group + "_" + trackBean.event_id]
        // With a non-empty map, an event without a rule is not on the whitelist and is dropped.
        if(rule == null){
            bean = null
            TrackLogger.warn(
                LogContext.context,
                "TrackRecord",
                "appId=[$appId], result=[success:false, msg:\"event is not on the whitelist\"], data=[$trackBean]"
            )
            return bean
        }

        // Track types 4 and 2 are only accepted when enabled in the track type list
        if (rule.trackType == 4 || rule.trackType == 2) {
            // Track types 2 and 4 are accepted only if they appear in the list from
            // TrackTypeManager. checkTrackType is called before that list is read.
            val manager = TrackTypeManager.getHelper()
            manager.checkTrackType()
            val trackTypeList =
                manager.parseTrackTypeList(manager.getTrackType())
            if (trackTypeList.isEmpty()) {
                TrackLogger.debug(
                    LogContext.context,
                    "DataFilterList",
                    "appId=[$appId] EventFilter: filterEventInternal() trackTypeList is empty,can not upload"
                )
                bean = null
                return bean
            }
            if (trackTypeList.contains(rule.trackType)) {
                bean = trackBean
                // The same bean object is mutated and returned, not a copy.
                applyRule(bean,rule)
            } else {
                bean = null
                TrackLogger.warn(
                    LogContext.context,
                    "TrackRecord",
                    "appId=[$appId], result=[success:false, msg:\"event is disabled by setTrackTypeEnable\"], data=[$trackBean]"
                )
                return bean
            }
        } else {
            bean = trackBean
            applyRule(bean,rule)
        }

        return bean
    }

}
