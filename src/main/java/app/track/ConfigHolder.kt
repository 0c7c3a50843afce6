package app.track

/**
 * Lazily creates the shared hasher on first use.
 */
internal object ConfigHolder {
    /**
     * The nested object is initialised on first access, giving thread-safe lazy creation with seed
     * 0.
     */
    val config: Murmur3Hasher
        get() = ConfigInstance.config

    private object ConfigInstance {
        val config = Murmur3Hasher(0)
    }
}
