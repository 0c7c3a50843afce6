package app.track

import org.junit.Assert.assertEquals
import org.junit.Test

class DuidHelperTest {

    /**
     * Kotlin's % keeps the sign of the dividend: -643913689 % 100000 is -13689, hence the absolute
     * value.
     */
    @Test
    fun bucketIsTheMurmur3HashOfTheDuidModuloOneHundredThousand() {
        // "device-42".hashCode() is 0x017fe955; MurmurHash3 x86 32-bit of its four little-endian
        // bytes with seed 0 is 0xd99ea827 (-643913689) by a separate implementation of the
        // reference algorithm, so the bucket is |-643913689 % 100000|.
        assertEquals(13689, DuidHelper.getDuidBucket("device-42"))
    }
}
