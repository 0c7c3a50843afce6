/*
 * Carries one batch of balance event times in milliseconds, duplicates allowed, together with a
 * timing type, and recycles instances through a shared queue. Pool.obtain reuses a queued event or
 * creates a new one. reset clears the upload flag, nulls both lists and offers the event back, so
 * the caller must not use the event afterwards.
 */
package app.balance

import java.util.concurrent.ConcurrentLinkedQueue
import config.ReportType

/**
 * 用于描述balance埋点事件。
 */
class BalanceEvent() {
    /**
     * 是否已经上报。
     */
    private var uploaded: Boolean = false

    /**
     * 创建埋点时间，允许重复，例如，[100, 100, 30000, 40000, 50000]由5条事件组成，最小单位为毫秒。
     */
    var timestamps: List<Long>? = emptyList()

    /**
     * 上报埋点时间，允许重复，例如，[100, 100, 30000, 40000, 50000]由5条事件组成，最小单位为毫秒。
     */
    var sequences: List<Long>? = emptyList()

    /**
     * 事件类型，参考：[ReportType]。
     */
    var timingType: Int = ReportType.TIMING.code

    /**
     * 重置内存，并放回对象池
     */
    @Synchronized
    fun reset() {
        uploaded = false
        timestamps = null
        sequences = null
        offerToPool(this)
    }

    companion object Pool {
        /**
         * Unbounded queue; PUBLICATION mode keeps a single instance even if several threads race
         * to build it.
         */
        private val pool by lazy(LazyThreadSafetyMode.PUBLICATION) { ConcurrentLinkedQueue<BalanceEvent>() }

        fun obtain(): BalanceEvent {
            val element = takeFromPool()
            if (element != null) {
                return element
            }

            return BalanceEvent()
        }

        private fun takeFromPool(): BalanceEvent? {
            return pool.poll()
        }

        private fun offerToPool(event: BalanceEvent): Boolean {
            return pool.offer(event)
        }
    }
}
