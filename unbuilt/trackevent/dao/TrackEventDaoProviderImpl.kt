/*
 * Implements the same event DAO by forwarding each call to a content provider through
 * ContentResolver.call on TrackProviderUris.getUri(). Every request Bundle carries appId. Events
 * travel as JSON strings built by EventConverter. Tables are named by the net type and upload type
 * derived from the event class. Replies come back as a Bundle holding a count or a list of
 * strings; a null reply or any thrown error gives 0, or null for query.
 */
package trackevent.dao

import android.content.Context
import android.os.Bundle
import app.track.EventConverter
import app.track.LogContext
import app.util.getIntSafely
import app.util.getStringArrayListSafely
import event.TrackEventBase
import provider.TrackProviderUris

class TrackEventDaoProviderImpl(private val appId: Long, private val context: Context) :
    TrackEventDao {

    /**
     * Method names and Bundle keys must match what the provider handles; the three count replies
     * share the key "count".
     */
    companion object {
        private const val TAG = "TrackEventDaoProviderImpl"

        private const val METHOD_INSERT_EVENT = "insertEvent"
        private const val BUNDLE_EVENT_INSERT_COUNT = "count"

        private const val METHOD_DELETE_EVENT = "removeEvent"
        private const val BUNDLE_DELETE_COUNT = "count"

        private const val METHOD_QUERY_EVENT_COUNT = "queryEventCount"
        private const val BUNDLE_QUERY_EVENT_COUNT = "count"

        private const val METHOD_QUERY_EVENT = "queryEvent"
        private const val BUNDLE_QUERY_EVENT_LIST = "queryData"
    }

    /**
     * An empty list is still sent to the provider, and failure returns 0 rather than the -1 of the
     * database implementation.
     */
    override fun insert(data: List<out TrackEventBase>): Int {
        try {
            val events = mutableListOf<String>()
            data.forEach {
                events.add(EventConverter.toJson(it).toString())
            }
            context.contentResolver.call(
                TrackProviderUris.getUri(),
                METHOD_INSERT_EVENT,
                null,
                Bundle().apply {
                    putLong("appId", appId)
                    // The cast holds because mutableListOf creates a java.util.ArrayList on the
                    // JVM, which putStringArrayList requires.
                    putStringArrayList("eventList", events as ArrayList<String>)
                }
            )?.let {
                return it.getIntSafely(BUNDLE_EVENT_INSERT_COUNT)
            }
        } catch (throwable: Throwable) {
            LogContext.logger().debug(TAG, "insertEvent: error=$throwable")
        }
        return 0
    }

    /**
     * The provider receives no class object, so the table is described only by the net type and
     * upload type that EventConverter takes from clazz.
     */
    override fun count(dataType: Int, clazz: Class<out TrackEventBase>): Int {
        try {
            context.contentResolver.call(
                TrackProviderUris.getUri(),
                METHOD_QUERY_EVENT_COUNT,
                null,
                Bundle().apply {
                    putLong("appId", appId)
                    putInt("dataType", dataType)
                    putInt("eventNetType", EventConverter.getEventNetType(clazz))
                    putInt("uploadType", EventConverter.getUploadType(clazz))
                }
            )?.let {
                return it.getIntSafely(BUNDLE_QUERY_EVENT_COUNT)
            }
        } catch (throwable: Throwable) {
            LogContext.logger().debug(TAG, "queryEventCount: error=$throwable")
        }
        return 0
    }

    /**
     * Whole events are sent as JSON rather than ids, so the provider decides which rows match, and
     * the returned number is the provider's own count.
     */
    override fun delete(data: List<out TrackEventBase>): Int {
        try {
            val events = mutableListOf<String>()
            data.forEach {
                events.add(EventConverter.toJson(it).toString())
            }
            context.contentResolver.call(
                TrackProviderUris.getUri(),
                METHOD_DELETE_EVENT,
                null,
                Bundle().apply {
                    putLong("appId", appId)
                    putStringArrayList("eventList", events as ArrayList<String>)
                }
            )?.let {
                return it.getIntSafely(BUNDLE_DELETE_COUNT)
            }
        } catch (throwable: Throwable) {
            LogContext.logger().debug(TAG, "removeEvent: error=$throwable")
        }
        return 0
    }

    /**
     * A missing or empty list in the reply gives null, the same as a failure.
     */
    override fun query(
        startIndex: Long,
        limit: Int,
        dataType: Int,
        clazz: Class<out TrackEventBase>
    ): List<TrackEventBase>? {
        try {
            context.contentResolver.call(
                TrackProviderUris.getUri(),
                METHOD_QUERY_EVENT,
                null,
                Bundle().apply {
                    putLong("appId", appId)
                    putLong("startIndex", startIndex)
                    putInt("limit", limit)
                    putInt("dataType", dataType)
                    putInt("eventNetType", EventConverter.getEventNetType(clazz))
                    putInt("uploadType", EventConverter.getUploadType(clazz))
                }
            )?.let {
                val eventList = it.getStringArrayListSafely(BUNDLE_QUERY_EVENT_LIST)
                if (eventList.isNullOrEmpty()) {
                    return null
                }
                // Strings that EventConverter.fromJson cannot turn into an event are dropped, so
                // the result may be shorter than the reply or even empty.
                return mutableListOf<TrackEventBase>().apply {
                    eventList.forEach { event ->
                        EventConverter.fromJson(event)?.let { event ->
                            add(event)
                        }
                    }
                }
            }
        } catch (throwable: Throwable) {
            LogContext.logger().debug(TAG, "queryEvent: error=$throwable")
        }
        // Reached when the provider returns no Bundle or any step throws.
        return null
    }
}
