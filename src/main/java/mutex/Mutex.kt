package mutex

/**
 * Owner-aware lock; tryLock and unlock default the owner to null.
 */
public interface Mutex {
    /**
     * [lock] acquires the lock for [owner], suspending the caller while the lock is held.
     */
    public suspend fun lock(owner: Any?)

    /**
     * [tryLock] acquires the lock and returns `true` in this case,
     * or returns `false` if the lock is held.
     */
    public fun tryLock(owner: Any? = null): Boolean

    /**
     * [unlock] releases the lock held by [owner].
     */
    public fun unlock(owner: Any? = null)
}
