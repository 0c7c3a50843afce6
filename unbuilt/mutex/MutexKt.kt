package mutex

import xa.g0_2

/**
 * Marker objects used as internal lock-state values, compared by identity.
 */
internal val NO_OWNER = g0_2("NO_OWNER")

private val ALREADY_LOCKED_BY_OWNER = g0_2("ALREADY_LOCKED_BY_OWNER")

/**
 * Creates a [Mutex] instance.
 *
 * @param locked initial state of the mutex.
 */
public fun Mutex(locked: Boolean = false): Mutex = MutexImpl(locked)
