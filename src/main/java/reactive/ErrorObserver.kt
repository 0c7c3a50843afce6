/*
 * Receives a failure; observables forward errors only to emitters implementing it.
 */
package reactive

interface ErrorObserver {
    fun onError(e: Throwable)
}
