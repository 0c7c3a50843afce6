/*
 * Drops or trims tracked events using the app's remote blacklist map, keyed by
 * "eventGroup_eventId". filter fetches the map for the appId and hands it to filterEvent.
 * filterEvent looks up the event and asks shouldBlock, which either returns true to drop the event
 * or removes listed keys from the bean's event_info JSON in place and returns false. Events with
 * no map entry pass through unchanged. The operator name is fetched lazily from DeviceInfo and
 * cached in this object's single shared field for every appId.
 */
package app.track.filter

import android.text.TextUtils
import app.track.DeviceInfo
import app.track.LogContext
import app.track.TrackLogger
import app.track.model.TrackCore
import com.oplus.nearx.track.internal.record.TrackBean
import com.oplus.nearx.track.internal.remoteconfig.cloudconfig.entity.EventBlackEntity
import org.json.JSONException
import org.json.JSONObject

/**
 *  Description Event Black List Filter Processor.
 */
internal object EventBlackListFilter {

    /**
     * Cached operator name; empty means "not fetched yet", so if DeviceInfo returns an empty name
     * the lookup is repeated on every call.
     */
    private var operation: String = ""

    fun filter(trackBean: TrackBean, appId: Long): TrackBean? {
        val remoteConfig = TrackCore.appRegistry.getAppCore(appId).getRemoteConfig()
        val eventFilterMap = remoteConfig.getBlackListMap()
        return filterEvent(appId, trackBean, eventFilterMap)
    }

    fun filterEvent(
        appId: Long,
        trackBean: TrackBean,
        filterMap: Map<String, EventBlackEntity>
    ): TrackBean? {
        if (operation.isEmpty()) {
            operation = DeviceInfo.instance.getOperationName()
        }
        // For example, event_group "app" and event_id "open" give the key "app_open", which must
        // match the keys of the remote blacklist map.
        val eventKey = "${trackBean.event_group}_${trackBean.event_id}"
        // When a blacklist is configured, check if the event is in the blacklist.
        val blackEntity: EventBlackEntity = filterMap[eventKey] ?: return trackBean

        // Check if this event is in the blacklist scope based on event Type and event Id.
        if (shouldBlock(appId, blackEntity, operation, trackBean)) {
            // Returning null makes the caller treat the event as filtered out by the blacklist.
            TrackLogger.debug(
                LogContext.context,
                "DataFilterBlackList",
                "appId=[$appId] EventFilter: blackList is open , [eventType=${trackBean.event_group}]_[eventId=${trackBean.event_id}] is in the whiteList range,can't upload"
            )
            return null
        }

        return trackBean
    }

    // A matching event that has black keys is kept with those fields removed; without black keys it is blocked.
    private fun shouldBlock(
        appId: Long,
        blackEntity: EventBlackEntity,
        operation: String,
        focus: TrackBean
    ): Boolean {
        try {
            // A key list of "" or "[]" counts as no black keys, so a match drops the whole event
            // instead of trimming it.
            var blackKeys: String = blackEntity.blackKey.trim().toString()
            val hasBlackKeys = blackKeys.isNotEmpty() && !TextUtils.equals(blackKeys, "[]")
            val blackOperations: String = blackEntity.operationBlackList

            // A missing, empty or "[]" operator list means the entry applies whatever the device
            // operator is.
            if (blackOperations.isNullOrEmpty() || TextUtils.equals(
                    blackOperations.trim().toString(),
                    "[]"
                )
            ) {
                if (hasBlackKeys) {
                    removeBlackFields(blackKeys, focus)
                    return false
                }
                return true
            }
            TrackLogger.debug(
                LogContext.context,
                "DataFilterBlackList",
                "appId=[$appId] EventFilter: is contains operation = [${
                    blackOperations.contains(
                        operation,
                        false
                    )
                }]"
            )
            // Matching is a case-sensitive substring test on the raw list text, so "[opA,opB]"
            // matches operation "opA". An empty operation never matches, so the event passes.
            return if (operation.isNotEmpty() &&
                blackOperations.contains(operation, false)
            ) {
                if (hasBlackKeys) {
                    removeBlackFields(blackKeys, focus)
                    false
                } else {
                    true
                }
            } else {
                false
            }
        } catch (ex: JSONException) {
            TrackLogger.error(
                LogContext.context,
                "DataFilterBlackList",
                "appId=[$appId] EventFilter: generate cacheEventRuleMap error=[${LogContext.stackTraceOf(ex)}]"
            )
        }
        // Only reached after a JSONException is caught; the event is then kept.
        return false
    }

    /**
     * Mutates trackData.event_info; the changes stay on the same bean that filterEvent returns.
     */
    private fun removeBlackFields(blackKey: String, trackData: TrackBean) {
        var blackKeys = blackKey
        // Confusion protection,Remove the possible "[", "]"
        if (TextUtils.equals("[", blackKeys.toString().substring(0, 1))
            && TextUtils.equals("]", blackKeys.toString().substring(blackKeys.toString().length - 1))
        ) {
            // Strips one pair of outer brackets, so "[uid,imei]" becomes "uid,imei".
            blackKeys = blackKeys.trim().toString().substring(1, blackKeys.length - 1)
        }

        if (blackKeys.isNullOrEmpty()) {
            return
        }
        // Each comma-separated piece is used as an exact JSON key, with no further trimming.
        val fields = blackKeys.split(",")

        for (field in fields) {
            try {
                // event_info is re-parsed for each field, so each removal builds on the previous
                // write. A parse failure skips only that field.
                val eventInfo =
                    JSONObject(trackData.event_info)
                if (eventInfo.has(field)) {
                    eventInfo.remove(field)
                    trackData.event_info = eventInfo.toString()
                }
            } catch (e: Exception) {
                // Ignore JSON parsing errors for individual fields
            }
        }
    }
}
