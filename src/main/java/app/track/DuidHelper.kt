package app.track

import kotlin.math.abs

/**
 * Maps a DUID to a non-negative bucket below 100000.
 */
internal object DuidHelper {
    fun getDuidBucket(duid: String): Int {
        var duidHashCode = 0
        try {
            // Any exception leaves the hash at 0, giving bucket 0.
            duidHashCode = ConfigHolder.config.hash(duid.hashCode()).value
            duidHashCode %= 100000
        } catch (e: Exception) {
        }
        // The remainder keeps the sign of the hash, so abs maps it into 0..99999.
        return abs(duidHashCode)
    }
}
