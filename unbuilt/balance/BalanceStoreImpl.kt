/*
 * Implements the balance store on a database helper, keeping upload and create counters in three
 * tables chosen by the report type code: realtime, hash, or the plain completeness table. The two
 * insert methods each run in a transaction block, look up the row for the event time whose
 * sequence_id is 0, and either insert a fresh record or add the amount to the existing column.
 * Each read method runs a private transaction object that first stamps rows lacking a sequence id
 * with a random UUID and then reads back the stamped rows, so callers get only rows that carry an
 * id. Overdue cleanup is posted to the event dispatcher and clears rows older than seven days from
 * all three tables.
 */
package balance

import com.oplus.nearx.track.internal.storage.db.app.balance.entity.BalanceCompleteness
import com.oplus.nearx.track.internal.storage.db.app.balance.entity.BalanceHashCompleteness
import com.oplus.nearx.track.internal.storage.db.app.balance.entity.BalanceRealtimeCompleteness

import storage.DatabaseHelper
import storage.DatabaseTransaction
import storage.DatabaseWrapper

import android.content.ContentValues

import event.BalanceEvent

import query.QueryBuilder

import dispatch.EventDispatcher

import app.track.LogContext

import config.ReportType

import java.util.UUID

/**
 * appId appears only in log lines; every query and update here is selected by event time and
 * sequence id, not by appId.
 */
class BalanceStoreImpl(
    private val appId: Long,
    private val database: DatabaseHelper
) : BalanceStore {
    /**
     * Deletes each event on its own, matching by event time and sequence id and passing the
     * event's runtime class to pick the table. A failed delete is logged and the loop moves on to
     * the next event; a null or empty list deletes nothing. The closing success line is logged in
     * every case, including after failures.
     */
    override fun removeEvents(list: List<BalanceEvent>?) {
        list?.forEach {
            kotlin.runCatching {
                database.delete(
                    "event_time=${it.eventTime} AND sequence_id='${it.sequenceId}'",
                    it.javaClass
                )
            }.onFailure {
                LogContext.context().e(TAG, "appId=[$appId] remove exception:$it")
            }
        }
        LogContext.context().i(TAG, "appId=[$appId] remove success")
    }

    /**
     * Returns the hash records once the transaction has stamped missing sequence ids; the value
     * stays null if execute is never reached.
     */
    override fun getHashCompleteness(): List<BalanceHashCompleteness>? {
        val tx = HashCompletenessSequenceTx()
        database.runInTransaction(tx)
        return tx.result
    }

    /**
     * Adds uploadNum to upload_num of the row for eventTime whose sequence_id is 0, in the table
     * matching uploadType, creating the row if none exists. Any type code that is neither REALTIME
     * nor HASH goes to the plain completeness table. For example, an existing realtime row with
     * upload_num 5 and uploadNum 3 ends at 8; with no row, a new record with upload_num 3 is
     * inserted.
     */
    override fun insertUploadCompleteness(eventTime: Long, uploadNum: Long, uploadType: Int) {
        database.runInTransaction { db ->
            kotlin.runCatching {
                val list = db.query(
                    QueryBuilder(selection = "event_time=$eventTime AND sequence_id=0"),
                    if (uploadType == ReportType.REALTIME.code) {
                        BalanceRealtimeCompleteness::class.java
                    } else if (uploadType == ReportType.HASH.code) {
                        BalanceHashCompleteness::class.java
                    } else {
                        BalanceCompleteness::class.java
                    }
                )
                if (list.isNullOrEmpty()) {
                    // The new record is built from eventTime and uploadNum alone, so its other
                    // constructor parameters take their declared defaults.
                    db.insert(
                        listOf(
                            if (uploadType == ReportType.REALTIME.code) {
                                BalanceRealtimeCompleteness(
                                    eventTime = eventTime,
                                    uploadNum = uploadNum
                                )
                            } else if (uploadType == ReportType.HASH.code) {
                                BalanceHashCompleteness(eventTime = eventTime, uploadNum = uploadNum)
                            } else {
                                BalanceCompleteness(eventTime = eventTime, uploadNum = uploadNum)
                            }
                        ), DatabaseWrapper.InsertType.TYPE_INSERT_IGNORE_ON_CONFLICT
                    )
                    LogContext.context().i(
                        TAG,
                        "appId=[$appId] uploadType=$uploadType insert [eventTime:$eventTime, uploadNum:$uploadNum]"
                    )
                } else {
                    // Incrementing in SQL adds to the stored value rather than overwriting it, so
                    // repeated calls for the same event time accumulate.
                    if (uploadType == ReportType.REALTIME.code) {
                        db.execSQL(
                            "UPDATE balance_realtime_completeness SET upload_num=upload_num+$uploadNum WHERE event_time=$eventTime AND sequence_id=0"
                        )
                    } else if (uploadType == ReportType.HASH.code) {
                        db.execSQL(
                            "UPDATE balance_hash_completeness SET upload_num=upload_num+$uploadNum WHERE event_time=$eventTime AND sequence_id=0"
                        )
                    } else {
                        db.execSQL(
                            "UPDATE balance_completeness SET upload_num=upload_num+$uploadNum WHERE event_time=$eventTime AND sequence_id=0"
                        )
                    }
                    LogContext.context().i(
                        TAG,
                        "appId=[$appId] uploadType=$uploadType update [eventTime:$eventTime, uploadNum:$uploadNum]"
                    )
                }
            }.onFailure {
                LogContext.context().e(
                    TAG,
                    "appId=[$appId] uploadType=$uploadType insertUploadCompletenessBeanList exception:$it"
                )
            }
            // The block returns true even when runCatching caught an exception, since the failure
            // is only logged.
            return@runInTransaction true
        }
    }

    /**
     * Counterpart of insertUploadCompleteness for create_num: same table choice by uploadType,
     * same sequence_id=0 row lookup, insert with createNum when no row exists, otherwise
     * create_num grows by createNum. A hash row holding create_num 10 with createNum 2 ends at 12.
     */
    override fun insertCreateCompleteness(eventTime: Long, createNum: Long, uploadType: Int) {
        database.runInTransaction { db ->
            kotlin.runCatching {
                val list = db.query(
                    QueryBuilder(selection = "event_time=$eventTime AND sequence_id=0"),
                    if (uploadType == ReportType.REALTIME.code) {
                        BalanceRealtimeCompleteness::class.java
                    } else if (uploadType == ReportType.HASH.code) {
                        BalanceHashCompleteness::class.java
                    } else {
                        BalanceCompleteness::class.java
                    }
                )
                if (list.isNullOrEmpty()) {
                    db.insert(
                        listOf(
                            if (uploadType == ReportType.REALTIME.code) {
                                BalanceRealtimeCompleteness(
                                    eventTime = eventTime,
                                    createNum = createNum
                                )
                            } else if (uploadType == ReportType.HASH.code) {
                                BalanceHashCompleteness(eventTime = eventTime, createNum = createNum)
                            } else {
                                BalanceCompleteness(eventTime = eventTime, createNum = createNum)
                            }
                        ), DatabaseWrapper.InsertType.TYPE_INSERT_IGNORE_ON_CONFLICT
                    )
                    LogContext.context().i(
                        TAG,
                        "appId=[$appId] uploadType=$uploadType insert [eventTime:$eventTime, createNum:$createNum]"
                    )
                } else {
                    if (uploadType == ReportType.REALTIME.code) {
                        db.execSQL(
                            "UPDATE balance_realtime_completeness SET create_num=create_num+$createNum WHERE event_time=$eventTime AND sequence_id=0"
                        )
                    } else if (uploadType == ReportType.HASH.code) {
                        db.execSQL(
                            "UPDATE balance_hash_completeness SET create_num=create_num+$createNum WHERE event_time=$eventTime AND sequence_id=0"
                        )
                    } else {
                        db.execSQL(
                            "UPDATE balance_completeness SET create_num=create_num+$createNum WHERE event_time=$eventTime AND sequence_id=0"
                        )
                    }
                    LogContext.context().i(
                        TAG,
                        "appId=[$appId] uploadType=$uploadType update [eventTime:$eventTime, createNum:$createNum]"
                    )
                }
            }.onFailure {
                LogContext.context().e(
                    TAG,
                    "appId=[$appId] uploadType=$uploadType insertCreateCompletenessBeanList exception:$it"
                )
            }
            // As in the upload case, true is returned whether or not the counter write succeeded.
            return@runInTransaction true
        }
    }

    /**
     * Posts the cleanup to the event dispatcher and returns at once; the time handed to the
     * callback sets the cutoff, and the callback's second argument is ignored.
     */
    override fun cleanOverdue() {
        EventDispatcher.instance.post { time, _ ->
            LogContext.context().i(TAG, "appId=[$appId] start clean overdue balance data...")
            kotlin.runCatching {
                // data older than seven days before the given time is removed
                val overdueTime = time - 7 * 24 * 60 * 60 * 1000L
                // The three deletes share one runCatching, so an exception in one skips the tables
                // after it and is only logged.
                database.execSQL(
                    "DELETE FROM balance_completeness WHERE event_time<$overdueTime"
                )
                database.execSQL(
                    "DELETE FROM balance_realtime_completeness WHERE event_time<$overdueTime"
                )
                database.execSQL(
                    "DELETE FROM balance_hash_completeness WHERE event_time<$overdueTime"
                )
                LogContext.context().i(TAG, "appId=[$appId] clean overdue balance data success")
            }.onFailure {
                LogContext.context().e(TAG, "appId=[$appId] clean overdue balance data exception:$it")
            }
        }
    }

    /**
     * Same pattern as getHashCompleteness, applied to the realtime table.
     */
    override fun getRealtimeCompleteness(): List<BalanceRealtimeCompleteness>? {
        val tx = RealtimeCompletenessSequenceTx()
        database.runInTransaction(tx)
        return tx.result
    }

    /**
     * Reads the plain completeness table after stamping its missing sequence ids.
     */
    override fun getCompleteness(): List<BalanceCompleteness>? {
        val tx = CompletenessSequenceTx()
        database.runInTransaction(tx)
        return tx.result
    }

    /**
     * 对没有sequenceId的数据事先更新sequenceId
     */
    private class RealtimeCompletenessSequenceTx : DatabaseTransaction {

        /**
         * Assigned by execute and read by the caller after runInTransaction; null until execute
         * assigns it.
         */
        var result: List<BalanceRealtimeCompleteness>? = null

        /**
         * First finds rows whose sequence_id is 0 or NULL and sets a new random UUID string on
         * them, then reads back every row whose sequence_id is neither 0 nor NULL. The update
         * matches on event_time, so all unstamped rows sharing one event time are updated together
         * with the same UUID.
         */
        override fun execute(database: DatabaseWrapper): Boolean {
            val list = database.query(
                QueryBuilder(selection = "sequence_id=0 OR sequence_id IS NULL"),
                BalanceRealtimeCompleteness::class.java
            )
            list?.forEach {
                val cv = ContentValues()
                cv.put("sequence_id", UUID.randomUUID().toString())
                database.update(
                    cv,
                    "event_time=${it.eventTime} AND (sequence_id=0 OR sequence_id IS NULL)",
                    BalanceRealtimeCompleteness::class.java
                )
            }
            result = database.query(
                QueryBuilder(selection = "sequence_id!=0 AND sequence_id IS NOT NULL"),
                BalanceRealtimeCompleteness::class.java
            )
            // Returns true regardless of how many rows were stamped or read back.
            return true
        }
    }

    /**
     * 对没有sequenceId的数据事先更新sequenceId
     */
    private class HashCompletenessSequenceTx : DatabaseTransaction {

        /**
         * Holds the stamped hash rows for getHashCompleteness; null until execute runs.
         */
        var result: List<BalanceHashCompleteness>? = null

        /**
         * Same two steps as the realtime variant, against the hash table: stamp rows lacking a
         * sequence id per event time, then read back all stamped rows.
         */
        override fun execute(database: DatabaseWrapper): Boolean {
            val list = database.query(
                QueryBuilder(selection = "sequence_id=0 OR sequence_id IS NULL"),
                BalanceHashCompleteness::class.java
            )
            list?.forEach {
                val cv = ContentValues()
                cv.put("sequence_id", UUID.randomUUID().toString())
                database.update(
                    cv,
                    "event_time=${it.eventTime} AND (sequence_id=0 OR sequence_id IS NULL)",
                    BalanceHashCompleteness::class.java
                )
            }
            result = database.query(
                QueryBuilder(selection = "sequence_id!=0 AND sequence_id IS NOT NULL"),
                BalanceHashCompleteness::class.java
            )
            return true
        }
    }

    /**
     * 对没有sequenceId的数据事先更新sequenceId
     */
    private class CompletenessSequenceTx : DatabaseTransaction {

        /**
         * Holds the stamped plain completeness rows for getCompleteness; null until execute runs.
         */
        var result: List<BalanceCompleteness>? = null

        /**
         * Same stamping and read-back as the other two transactions, applied to the plain
         * completeness table.
         */
        override fun execute(database: DatabaseWrapper): Boolean {
            val list = database.query(
                QueryBuilder(selection = "sequence_id=0 OR sequence_id IS NULL"),
                BalanceCompleteness::class.java
            )
            list?.forEach {
                val cv = ContentValues()
                cv.put("sequence_id", UUID.randomUUID().toString())
                database.update(
                    cv,
                    "event_time=${it.eventTime} AND (sequence_id=0 OR sequence_id IS NULL)",
                    BalanceCompleteness::class.java
                )
            }
            result = database.query(
                QueryBuilder(selection = "sequence_id!=0 AND sequence_id IS NOT NULL"),
                BalanceCompleteness::class.java
            )
            return true
        }
    }

    companion object {
        /**
         * Log tag shared by every message this store writes.
         */
        private const val TAG = "TrackBalance"
    }
}
