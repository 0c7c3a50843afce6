package reactive

/**
 * Disposable: allow to unregister callback for an Observable subscribe
 */
fun interface Disposable {
    /**
     * Removes the registration; calling it again has no further effect.
     */
    fun dispose()
}
