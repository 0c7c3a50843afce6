/*
 * Hashes one int key with the constructor's seed by running three steps in order: mixBlock
 * scrambles the key as a single block, mixHash folds that block into the seed, and finalMix mixes
 * in the length Int.SIZE_BYTES (4) and returns a TrackTypeValue. Each step takes the previous
 * step's output, so changing the order changes every hash.
 */
package app.track

/**
 * MurmurHash3 (x86, 32-bit) of a single int key with the given seed.
 */
class Murmur3Hasher(private val seed: Int) {
    companion object Murmur3Mixer {
        fun mixHash(seed: Int, hash: Int): Int {
            return hash
                .let { seed xor it }
                .let { Integer.rotateLeft(it, 13) }
                .let { 5 * it - 430675100 }
        }

        fun mixBlock(i: Int): Int = (0xcc9e2d51.toInt() * i)
            .let { Integer.rotateLeft(it, 15) }
            .let { i -> 0x1b873593 * i }

        fun finalMix(hash: Int, length: Int): TrackTypeValue {
            return (hash xor length)
                .let { it xor it.ushr(16) }
                .let { 0x85ebca6b.toInt() * it }
                .let { it xor it.ushr(13) }
                .let { 0xc2b2ae35.toInt() * it }
                .let { it xor it.ushr(16) }
                .let { TrackTypeValue.of(it) }
        }
    }

    fun hash(i: Int): TrackTypeValue {
        return Murmur3Mixer.run {
            i
                .let { mixBlock(it) }
                .let { mixHash(seed, it) }
                .let { finalMix(it, Int.SIZE_BYTES) }
        }
    }
}
