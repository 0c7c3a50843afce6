/*
 * Hook an observable runs on each subscription, given the subscriber to feed.
 */
package reactive

fun interface OnSubscribe<T> {
    fun subscribe(subscriber: (T) -> Unit)
}
