/*
 * Records balance events for one app on a single background thread and starts uploads on a second
 * one. For each event, the sequence times are counted per minute and stored as upload
 * completeness, and an upload task is then queued. The creation timestamps are each stored as a
 * count of one in their minute as create completeness. The event is then reset, which returns it
 * to the pool, so callers must not touch it after calling record.
 */
package app.balance

import balance.BalanceStore
import com.oplus.nearx.track.internal.remoteconfig.RemoteConfigManager
import track.upload.BalanceUploadRequest
import dispatch.EventDispatcher
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executor
import java.util.concurrent.Executors

internal class BalanceTaskManager(
    val appId: Long,
    private val balanceEventDao: BalanceStore,
    private val remoteConfigManager: RemoteConfigManager
) {

    /**
     * Single-thread executors keep inserts in submission order and run at most one upload at a
     * time for each app.
     */
    private val recordExecutor: Executor = Executors.newSingleThreadExecutor { r ->
        Thread(r, "track_balance_record_task_$appId")
    }

    private val uploadExecutor: Executor = Executors.newSingleThreadExecutor { r ->
        Thread(r, "track_balance_upload_task_$appId")
    }

    fun record(event: BalanceEvent) {
        recordExecutor.execute {
            event.sequences?.let {
                if (it.isNotEmpty()) {
                    val list = countEvents(it)
                    for (item in list) {
                        balanceEventDao.insertUploadCompleteness(item.key, item.value, event.timingType)
                    }

                    val task = BalanceUploadTask(appId, balanceEventDao, remoteConfigManager, BalanceUploadRequest(appId))
                    uploadExecutor.execute(task)
                }
            }

            event.timestamps?.let {
                if (it.isNotEmpty()) {
                    for (item in it) {
                        balanceEventDao.insertCreateCompleteness(floorToMinute(item), 1, event.timingType)
                    }
                }
            }

            // Reset runs on the record thread after both lists have been read, because it nulls
            // them and hands the object back to the pool.
            event.reset()
        }
    }

    /**
     * resultMap Key：截止到分钟的时间戳，value：同一个分钟内的事件数量，超过7天的事件不统计
     */
    private fun countEvents(list: List<Long>?): ConcurrentHashMap<Long, Long> {
        val resultMap: ConcurrentHashMap<Long, Long> = ConcurrentHashMap()
        EventDispatcher.addListener { currentTimeMillis: Long, uploadPeriodCode: Int ->
            if (null == list) {
                return@addListener
            }
            for (timestamp in list) {
                // Skips timestamps that are 604800000 ms (7 days) or more older than the time
                // passed to the listener.
                if (currentTimeMillis - timestamp >= 7 * 24 * 60 * 60 * 1000) {
                    continue
                }
                val minute = floorToMinute(timestamp)
                if (resultMap.containsKey(minute)) {
                    val resultCount = resultMap[minute]
                    if (null != resultCount) {
                        resultMap.replace(minute, resultCount + 1)
                    }
                } else {
                    resultMap.putIfAbsent(minute, 1)
                }
            }
        }
        return resultMap
    }

    /**
     * 例如  13:28:34  =>  13:28:00  截止到分毫秒，直接抹零即可
     */
    private fun floorToMinute(time: Long): Long {
        // Integer division drops the remainder: 125000 / 60000 = 2, and 2 times 60000 gives
        // 120000.
        return time / MINUTE_TO_MILLISECONDS * MINUTE_TO_MILLISECONDS
    }

    companion object {
        private const val MINUTE_TO_MILLISECONDS = 60000L
    }
}
