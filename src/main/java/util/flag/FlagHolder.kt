/*
 * Keeps a private initialized flag that markInitialized switches to true.
 */
package util.flag

internal object FlagHolder {
    private var initialized = false

    @JvmStatic
    fun markInitialized() {
        initialized = true
    }

    private val TAG = FlagHolder::class.java.canonicalName
}
