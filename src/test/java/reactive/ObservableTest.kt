/*
 * Checks Observable's map, scheduling, error and dispose paths. Only the scheduled test waits, on
 * a latch for up to five seconds, since delivery there may come later on another thread. The
 * others assert right after subscribing, so without a scheduler delivery has already happened when
 * subscribe returns.
 */
package reactive

import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class ObservableTest {

    @Test
    fun mappedItemReachesTheSubscriberThroughTheSchedulers() {
        val received = CountDownLatch(1)
        var item: String? = null
        Observable.create(OnSubscribe<Int> { it(20) }, null)
            .map { "item ${it + 1}" }
            .subscribeOn(Scheduler.ioScheduler)
            .observeOn(Scheduler.ioScheduler)
            .subscribe({ item = it; received.countDown() }, null)

        assertTrue(received.await(5, TimeUnit.SECONDS))
        assertEquals("item 21", item)
    }

    @Test
    fun sourceFailureReachesTheErrorObserver() {
        var error: Throwable? = null
        Observable.create(OnSubscribe<Int> { throw IllegalStateException("no source") }, null)
            .map { it * 2 }
            .subscribe({}, { error = it })

        assertEquals("no source", error?.message)
    }

    @Test
    fun disposeStopsDelivery() {
        val received = CopyOnWriteArrayList<Int>()
        val source = Observable.create(OnSubscribe<Int> {}, null)
        // Disposing the mapped chain also detaches it from the source, which is why emit(2) below
        // finds no subscriber and returns false.
        val disposable = source.map { it * 10 }.subscribe({ received.add(it) }, null)

        assertTrue(source.emit(1))
        disposable.dispose()
        assertFalse(source.emit(2))
        assertEquals(listOf(10), received)
    }

    @Test
    fun disposingAMappedSubscriberLeavesTheSourcesOtherSubscribers() {
        val received = CopyOnWriteArrayList<Int>()
        val source = Observable.create(OnSubscribe<Int> {}, null)
        source.subscribe({ received.add(it) }, null)
        // Only the mapped chain's subscriber goes; the one attached directly still receives 1
        // unmapped.
        source.map { it * 10 }.subscribe({}, null).dispose()

        assertTrue(source.emit(1))
        assertEquals(listOf(1), received)
    }
}
