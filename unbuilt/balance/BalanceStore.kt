/*
 * Declares the storage contract for balance bookkeeping: per-event deletion, counter writes into
 * three completeness record kinds keyed by event time and upload type, reads of each kind, and
 * removal of overdue rows.
 */
package balance

import com.oplus.nearx.track.internal.storage.db.app.balance.entity.BalanceCompleteness
import com.oplus.nearx.track.internal.storage.db.app.balance.entity.BalanceHashCompleteness
import com.oplus.nearx.track.internal.storage.db.app.balance.entity.BalanceRealtimeCompleteness

import event.BalanceEvent

interface BalanceStore {
    /**
     * 删除需要删除的事件，单独对事件进行db操作
     */
    fun removeEvents(list: List<BalanceEvent>?)

    fun getHashCompleteness(): List<BalanceHashCompleteness>?

    fun insertUploadCompleteness(eventTime: Long, uploadNum: Long, uploadType: Int)

    fun insertCreateCompleteness(eventTime: Long, createNum: Long, uploadType: Int)

    fun cleanOverdue()

    fun getRealtimeCompleteness(): List<BalanceRealtimeCompleteness>?

    fun getCompleteness(): List<BalanceCompleteness>?
}
