package reactive

import java.util.concurrent.CopyOnWriteArrayList

class Observable<T> private constructor(
    private val onSubscribe: OnSubscribe<T>,
    private val onUnsubscribe: (() -> Unit)?
) {

    private var scheduler: Scheduler? = null

    private val subscribers = CopyOnWriteArrayList<Subscriber<T>>()

    /**
     * Clears all subscribers without calling their disposables, then runs the unsubscribe hook.
     */
    fun dispose() {
        subscribers.clear()
        onUnsubscribe?.invoke()
    }

    fun emit(result: T): Boolean {
        for (h in subscribers) {
            Factory.invokeIfNotNull(h, result)
        }
        // Returns false when nobody is subscribed, so the item went nowhere.
        return !subscribers.isEmpty()
    }

    fun <R> map(transformer: (input: T) -> R): Observable<R> {
        val observable = create(
            OnSubscribe<R> { emitter: (R) -> Unit ->
                subscribe({
                    Factory.invokeIfNotNull(
                        emitter,
                        transformer(it)
                    )
                }, {
                    // Errors reach the downstream only when its emitter also implements
                    // ErrorObserver.
                    if (emitter is ErrorObserver) {
                        (emitter as ErrorObserver).onError(it)
                    }
                })
            },
            onUnsubscribe = {
                dispose()
            })
        // A scheduler set on this observable is applied to the mapped one too.
        scheduler?.let { observable.observeOn(it) } // Pass the scheduler to the next observable
        return observable
    }

    fun subscribeOn(scheduler: Scheduler): Observable<T> {
        val observable = create(
            OnSubscribe<T> { emitter: (T) -> Unit ->
                subscribe({ item ->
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
                        (emitter as ErrorObserver).onError(it)
                    }
                })
            },
            onUnsubscribe = {
                dispose()
            })
        this.scheduler?.let { observable.observeOn(it) } // Pass the scheduler to the next observable
        return observable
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
        // The check keeps a subscriber from being added twice, so emit calls it at most once per
        // item.
        if (!subscribers.contains(subscriber)) {
            subscribers.add(subscriber)
        }
        // An exception thrown by the source is sent to every current subscriber, not only the one
        // being added.
        try {
            onSubscribe.subscribe(subscriber)
        } catch (e: Exception) {
            notifyError(e)
        }

        val disposable = Disposable {
            synchronized(subscribers) {
                if (subscribers.indexOf(subscriber) >= 0) {
                    subscribers.remove(subscriber)
                }
            }
            // The source's onUnsubscribe runs only when the last subscriber leaves.
            if (subscribers.isEmpty()) {
                onUnsubscribe?.invoke()
            }
        }
        // With attachDisposable, a CallbackSubscriber unsubscribes itself after its first item or
        // error; any other subscriber is removed at once.
        if (attachDisposable) {
            if (subscriber is CallbackSubscriber<T>) {
                subscriber.setDisposable(disposable)
            } else {
                disposable.dispose()
            }
        }
        return disposable
    }

    fun observeOn(scheduler: Scheduler): Observable<T> {
        // Only one target scheduler may be set; a second call throws.
        if (this.scheduler != null) {
            throw IllegalArgumentException("you already had set target scheduler for subscriber!!")
        }
        this.scheduler = scheduler
        return create(
            OnSubscribe<T> { emitter: (T) -> Unit ->
                subscribe(
                    {
                        // Each item is handed to a worker from the stored scheduler, so delivery
                        // happens on that worker's thread.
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
                            (emitter as ErrorObserver).onError(error)
                        }
                    })
            },
            onUnsubscribe = {
                dispose()
            })
    }


    companion object Factory {
        /**
         * Null items are dropped silently, so a null never reaches a subscriber.
         */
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
