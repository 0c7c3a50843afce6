/*
 * Keeps a list of subscribers and pushes items to them through emit and errors through
 * notifyError. Observables derived by map, subscribeOn and observeOn subscribe to their source
 * once per downstream subscription. They keep the returned Disposables, so the derived
 * observable's own last unsubscribe ends those upstream registrations. Null items are dropped at
 * every delivery step. observeOn records its scheduler on the source, and later map and
 * subscribeOn calls on that source reuse it.
 */
package reactive

import java.util.concurrent.CopyOnWriteArrayList

class Observable<T> private constructor(
    private val onSubscribe: OnSubscribe<T>,
    private val onUnsubscribe: (() -> Unit)?
) {

    private var scheduler: Scheduler? = null

    /**
     * A copy-on-write list, so emit and notifyError iterate a snapshot and a subscriber may
     * unsubscribe itself mid-delivery without disturbing the loop.
     */
    private val subscribers = CopyOnWriteArrayList<Subscriber<T>>()

    /**
     * Unlike a single Disposable, this drops every subscriber and runs onUnsubscribe
     * unconditionally, even on a repeated call.
     */
    fun dispose() {
        subscribers.clear()
        onUnsubscribe?.invoke()
    }

    fun emit(result: T): Boolean {
        for (h in subscribers) {
            Factory.invokeIfNotNull(h, result)
        }
        // Checked after delivery, so a subscriber that disposed itself on this item no longer
        // counts; with one such subscriber, emit returns false.
        return !subscribers.isEmpty()
    }

    fun <R> map(transformer: (input: T) -> R): Observable<R> {
        // The registrations made on this observable for the mapped one; only these end when the
        // mapped observable's last subscriber leaves.
        val upstream = CopyOnWriteArrayList<Disposable>()
        // A transformer result of null is dropped, and errors reach downstream only when its
        // emitter is an ErrorObserver.
        val observable = create(
            OnSubscribe<R> { emitter: (R) -> Unit ->
                upstream += subscribe({
                    Factory.invokeIfNotNull(
                        emitter,
                        transformer(it)
                    )
                }, {
                    if (emitter is ErrorObserver) {
                        emitter.onError(it)
                    }
                })
            },
            onUnsubscribe = { disposeAll(upstream) })
        return scheduler?.let { observable.observeOn(it) } ?: observable // Pass the scheduler to the next observable
    }

    fun subscribeOn(scheduler: Scheduler): Observable<T> {
        val upstream = CopyOnWriteArrayList<Disposable>()
        // Each item is handed to a worker from the given scheduler, so it is delivered on that
        // worker's thread, while errors are forwarded on the calling thread.
        val observable = create(
            OnSubscribe<T> { emitter: (T) -> Unit ->
                upstream += subscribe({ item ->
                    with(scheduler.getWorker()) {
                        execute {
                            Factory.invokeIfNotNull(
                                emitter,
                                item
                            )
                        }
                    }
                }, {
                    if (emitter is ErrorObserver) {
                        emitter.onError(it)
                    }
                })
            },
            onUnsubscribe = { disposeAll(upstream) })
        return this.scheduler?.let { observable.observeOn(it) } ?: observable // Pass the scheduler to the next observable
    }

    fun notifyError(e: Throwable) {
        for (h in subscribers) {
            h.onError(e)
        }
    }

    fun subscribe(
        subscriber: (T) -> Unit,
        onError: ((e: Throwable) -> Unit)?
    ): Disposable {
        return subscribeInternal(CallbackSubscriber(subscriber, onError))
    }

    fun subscribeInternal(
        subscriber: Subscriber<T>,
        attachDisposable: Boolean = false
    ): Disposable {
        // A subscriber already in the list is not added twice, yet each call still runs
        // onSubscribe for it and returns a fresh Disposable.
        if (!subscribers.contains(subscriber)) {
            subscribers.add(subscriber)
        }
        val disposable = Disposable {
            // The source's onUnsubscribe runs only when the last subscriber leaves, and only for
            // the call that removed it.
            val wasLast = synchronized(subscribers) {
                // With subscribers A and B, disposing A leaves B, so nothing runs; disposing B
                // empties the list and runs it; disposing B again removes nothing.
                subscribers.remove(subscriber) && subscribers.isEmpty()
            }
            if (wasLast) {
                onUnsubscribe?.invoke()
            }
        }
        // With attachDisposable, a CallbackSubscriber unsubscribes itself after its first item or
        // error, even one the source sends while it is subscribed below.
        if (attachDisposable && subscriber is CallbackSubscriber<T>) {
            subscriber.setDisposable(disposable)
        }
        try {
            // Runs after the subscriber is in the list, so the hook may feed it directly or
            // through emit.
            onSubscribe.subscribe(subscriber)
        } catch (e: Exception) {
            // The exception goes to every current subscriber, not only the one being added.
            notifyError(e)
        }
        // With attachDisposable, any other subscriber is removed at once.
        if (attachDisposable && subscriber !is CallbackSubscriber<T>) {
            disposable.dispose()
        }
        return disposable
    }

    fun observeOn(scheduler: Scheduler): Observable<T> {
        // The scheduler is stored on this source, so a second observeOn on the same observable
        // throws, even with another scheduler.
        if (this.scheduler != null) {
            throw IllegalArgumentException("you already had set target scheduler for subscriber!!")
        }
        this.scheduler = scheduler
        val upstream = CopyOnWriteArrayList<Disposable>()
        return create(
            OnSubscribe<T> { emitter: (T) -> Unit ->
                upstream += subscribe(
                    {
                        // Each item is queued separately on a worker of the stored scheduler.
                        with(this.scheduler!!.getWorker()) {
                            execute {
                                Factory.invokeIfNotNull(
                                    emitter,
                                    it
                                )
                            }
                        }
                    }, { error ->
                        if (emitter is ErrorObserver) {
                            emitter.onError(error)
                        }
                    })
            },
            onUnsubscribe = { disposeAll(upstream) })
    }


    companion object Factory {
        /**
         * Ends the registrations that a derived observable made upstream, once its last
         * subscriber has left.
         */
        private fun disposeAll(upstream: MutableList<Disposable>) {
            upstream.forEach { it.dispose() }
            upstream.clear()
        }

        private fun <T> invokeIfNotNull(emitter: ((T) -> Unit)?, item: T) {
            if (item != null && emitter != null) {
                emitter(item)
            }
        }

        fun <T> create(
            onSubscribe: OnSubscribe<T>,
            onUnsubscribe: (() -> Unit)?
        ): Observable<T> {
            return Observable(onSubscribe, onUnsubscribe)
        }

    }
}
