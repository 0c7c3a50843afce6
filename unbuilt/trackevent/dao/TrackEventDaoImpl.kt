/*
 * Stores track events in a local database through DatabaseHelper, with insert, delete, count and
 * query serialized on one lock. Insert first compares the database file length with the app's
 * configured maximum. When the file is full, freeSpace removes up to 100 of the oldest events,
 * technical before business, walking a fixed table order. The new events are written only if
 * something was removed. Events are grouped by their concrete class before insertion, one database
 * insert per group.
 */
package trackevent.dao

import android.os.SystemClock
import app.track.LogContext
import app.track.model.TrackCore
import com.oplus.nearx.track.internal.storage.db.app.track.entity.TrackEventAllNet
import com.oplus.nearx.track.internal.storage.db.app.track.entity.TrackEventHashAllNet
import com.oplus.nearx.track.internal.storage.db.app.track.entity.TrackEventHashWifi
import com.oplus.nearx.track.internal.storage.db.app.track.entity.TrackEventRealTime
import com.oplus.nearx.track.internal.storage.db.app.track.entity.TrackEventWifi
import config.DataType
import database.DatabaseHelper
import database.DatabaseWrapper
import event.TrackEventBase
import query.QueryBuilder
import java.io.File

class TrackEventDaoImpl(
    private val appId: Long,
    private val database: DatabaseHelper,
    private val databaseFile: File
) : TrackEventDao {

    /**
     * Monitor shared by every public method; Kotlin synchronized is reentrant, so freeSpace can
     * reach delete, which locks again, while insert already holds it.
     */
    private val lock: Any = Any()

    companion object {
        private const val TAG = "Track.TrackEventDaoImpl"

        // 删除最先发生的事件条数
        private const val DELETE_OLDEST_EVENTS_COUNT = 100
    }


    /**
     * Returns -1 for an empty list, for a full database where nothing could be freed, or for a
     * failed insert, and otherwise the count from insertGrouped.
     */
    override fun insert(data: List<out TrackEventBase>): Int {
        LogContext.logger().info(TAG, "insert ITrackEventList:${data.size}")
        if (data.isEmpty()) { // 防止插入空列表
            return -1
        }
        synchronized(lock) {
            // The size check, cleanup and insert all run under the lock, so another insert on this
            // instance cannot add rows between freeing space and writing.
            return if (isDatabaseFull()) {
                LogContext.logger().info(
                    TAG,
                    "There is not enough space left on the device to store events, so will delete $DELETE_OLDEST_EVENTS_COUNT oldest events"
                )
                // One freed row is enough to proceed; the file size is not checked again before
                // inserting.
                val deleteCount = freeSpace(data)
                if (deleteCount > 0) { // 已清理数据条目
                    insertGrouped(data)
                } else { // 清理数据失败
                    -1
                }
            } else {
                insertGrouped(data)
            }
        }
    }

    /**
     * 数据库文件大小是否已达到上限
     */
    private fun isDatabaseFull(): Boolean {
        // A missing file counts as not full, so cleanup cannot run before the file exists.
        if (!databaseFile.exists()) {
            return false
        }
        LogContext.logger().debug(
            TAG,
            "database size is:" + databaseFile.length() / (1024F * 1024F) + "M"
        )
        // Compares raw byte length with >=; if getMaxDatabaseSize returns 10485760, a file of
        // exactly 10485760 bytes is already full.
        return databaseFile.length() >= TrackCore.getInstance(appId).getMaxDatabaseSize()
    }

    /**
     * 按事件所属表对事件进行分组
     */
    private fun groupByClass(list: List<out TrackEventBase>): Map<Class<out TrackEventBase>, MutableList<TrackEventBase>> {
        // Keys are each event's runtime class, so every concrete subclass gets its own group, and
        // events keep their list order within a group.
        val result = mutableMapOf<Class<out TrackEventBase>, MutableList<TrackEventBase>>()
        list.forEach {
            val clazz = it.javaClass
            if (result.containsKey(clazz)) {
                result[clazz]!!.add(it)
            } else {
                result[clazz] = mutableListOf(it)
            }
        }
        return result
    }

    /**
     * Inserts one batch per group with conflicts ignored. Success is judged only from the array
     * returned for the last group inserted. Any exception gives -1.
     */
    private fun insertGrouped(list: List<out TrackEventBase>): Int {
        return kotlin.runCatching {
            var insertResult: Array<Long>? = null
            groupByClass(list).values.forEach { eventList ->
                insertResult = database.insert(eventList, DatabaseWrapper.InsertType.TYPE_INSERT_IGNORE_ON_CONFLICT)
                LogContext.logger().debug(
                    TAG,
                    "appId[${appId}] insertTrackMetaBean array=${insertResult?.get(0)}"
                )
            }
            val result = insertResult
            // A -1 in the first slot of the last group's result means failure; otherwise the whole
            // list size is reported as inserted.
            if (result != null && result[0] != -1L) {
                list.size
            } else {
                -1
            }
        }.getOrDefault(-1)
    }

    /**
     * 当数据库空间已满时，按表顺序删除最早发生的事件
     * 1.先删除技术型埋点事件
     * 2.不足 100 条时再删除业务型埋点事件
     */
    private fun freeSpace(list: List<out TrackEventBase>): Int {
        var deleteCount = 0
        // Fixed order for the remaining tables once the incoming batch's own table has been tried.
        val orderedEventTableList = mutableListOf(
            TrackEventHashWifi::class.java,
            TrackEventHashAllNet::class.java,
            TrackEventWifi::class.java,
            TrackEventAllNet::class.java,
            TrackEventRealTime::class.java
        )
        // 先删除技术型埋点事件
        var currentTimeMillis = SystemClock.elapsedRealtime()
        val techArgs = "data_type = " + DataType.TECH.value()
        // The first pass targets the table of the batch's first event; list[0] is safe because
        // insert returns early on an empty list.
        deleteCount =
            deleteOldestEvents(DELETE_OLDEST_EVENTS_COUNT, list[0].javaClass, techArgs)
        var i = 0
        // Each further table is asked only for the shortfall. For example, 40 rows deleted so far
        // leaves 60 to request from the next table. The table already tried is skipped, and the
        // loop ends at 100 or when the list runs out.
        while (deleteCount < DELETE_OLDEST_EVENTS_COUNT && i < orderedEventTableList.size) {
            if (orderedEventTableList[i] != list[0].javaClass) {
                deleteCount +=
                    deleteOldestEvents(
                        DELETE_OLDEST_EVENTS_COUNT - deleteCount,
                        orderedEventTableList[i],
                        techArgs
                    )
            }
            i++
        }
        LogContext.logger().debug(
            "TrackRecord",
            "appId=[" + appId + "], deleted [" + deleteCount + "] " + "TECH" + " oldest events. " +
                    "耗时:" + (SystemClock.elapsedRealtime() - currentTimeMillis) + " ms"
        )
        // Business events are deleted only when the technical passes fell short of 100.
        if (deleteCount < DELETE_OLDEST_EVENTS_COUNT) {
            // 再删除业务型埋点事件
            currentTimeMillis = SystemClock.elapsedRealtime()
            val bizArgs = "data_type = " + DataType.BIZ.value()
            // Business deletions are added to the technical total, so at most 100 events go in
            // all and the returned count holds both. For example, 30 technical plus 70 business
            // gives 100.
            deleteCount +=
                deleteOldestEvents(
                    DELETE_OLDEST_EVENTS_COUNT - deleteCount,
                    list[0].javaClass,
                    bizArgs
                )
            // Shadows the outer counter so the business pass walks the table list again from its
            // start.
            var i = 0
            while (deleteCount < DELETE_OLDEST_EVENTS_COUNT && i < orderedEventTableList.size) {
                if (orderedEventTableList[i] != list[0].javaClass) {
                    deleteCount +=
                        deleteOldestEvents(
                            DELETE_OLDEST_EVENTS_COUNT - deleteCount,
                            orderedEventTableList[i],
                            bizArgs
                        )
                }
                i++
            }
            LogContext.logger().debug(
                "TrackRecord",
                "appId=[" + appId + "], deleted [" + deleteCount + "] " + "BIZ" + " oldest events. " +
                        "耗时:" + (SystemClock.elapsedRealtime() - currentTimeMillis) + " ms"
            )
        }
        // Zero when no rows matched or every query and delete failed; insert then gives up with
        // -1.
        return deleteCount
    }

    /**
     * Selects up to deleteCount rows that match the data_type filter, oldest event_time first,
     * then removes them by _id through delete. The result is delete's count, and any exception
     * gives 0. Callers always pass a positive limit, because they stop at 100.
     */
    private fun deleteOldestEvents(
        deleteCount: Int,
        clazz: Class<out TrackEventBase>,
        dataType: String
    ): Int {
        return kotlin.runCatching {
            val query = QueryBuilder(
                selection = dataType,
                orderBy = "event_time ASC",
                limit = deleteCount.toString()
            )
            val oldestEventList = database.query(query, clazz)
            (if (oldestEventList != null) {
                // An empty query result returns 0 from delete without a database call.
                delete(oldestEventList)
            } else {
                0
            })
        }.getOrDefault(0)
    }

    /**
     * The table comes from clazz and the filter is the integer dataType joined into the selection
     * string.
     */
    override fun count(dataType: Int, clazz: Class<out TrackEventBase>): Int {
        synchronized(lock) {
            return database.queryCount(clazz, "data_type=" + dataType)
        }
    }

    /**
     * Removes rows by _id only, in the table of the first element's class, so all elements are
     * expected to share that class. It returns data.size whenever the database call does not
     * throw, and 0 on an exception or empty input.
     */
    override fun delete(data: List<out TrackEventBase>): Int {
        if (data.isEmpty()) {
            LogContext.logger().debug(
                "TrackRecord",
                "appId=[" + appId + "], delete event data is null or empty."
            )
            return 0
        }
        synchronized(lock) {
            return runCatching {
                val builder = StringBuilder()
                data.forEach {
                    builder.append(it._id)
                    builder.append(",")
                }
                // Drops the trailing comma; ids 3, 7 and 9 give "3,7,9" and the selection "_id in
                // (3,7,9)".
                val id = builder.substring(0, builder.length - 1)
                database.delete("_id in ($id)", data[0].javaClass)
                data.size
            }.getOrDefault(0)
        }
    }

    /**
     * Pages through one table by _id: rows with _id at or above startIndex and the given
     * data_type, ascending, at most limit of them. Passing the last returned _id plus one fetches
     * the next page.
     */
    override fun query(
        startIndex: Long,
        limit: Int,
        dataType: Int,
        clazz: Class<out TrackEventBase>
    ): List<TrackEventBase>? {
        LogContext.logger().debug(
            TAG,
            "appId[$appId]  queryTrackMetaBeanList start, clazz=${clazz.simpleName}"
        )
        // Assigned inside the lock and returned after release, so only the database read is
        // serialized.
        val list: List<TrackEventBase>?
        synchronized(lock) {
            list = database.query(
                QueryBuilder(
                    selection = "_id >= $startIndex AND data_type=" + dataType,
                    orderBy = "_id ASC",
                    limit = limit.toString()
                ),
                clazz
            )
        }
        return list
    }
}
