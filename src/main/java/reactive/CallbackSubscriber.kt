/*
 * Wraps an item callback and an optional error callback as a Subscriber; once setDisposable
 * supplies a Disposable, the first item or error also ends its registration.
 */
package reactive

class CallbackSubscriber<T>(
    private val subscriber: (T) -> Unit,
    private val onErrorCallback: ((e: Throwable) -> Unit)?
) : Subscriber<T> {

    private var disposable: Disposable? = null
    fun setDisposable(disposable: Disposable) {
        this.disposable = disposable
    }

    fun onNext(o: T) {
        subscriber(o)
        disposable?.dispose()
    }

    override fun invoke(o: T) {
        onNext(o)
    }

    override fun onError(e: Throwable) {
        onErrorCallback?.invoke(e)
        disposable?.dispose()
    }
}
