/*
 * Runs under Robolectric so that android.os.Bundle works on the JVM, and checks the Bundle
 * getters. Each getter returns the stored value when the key holds its own type. Otherwise it
 * returns the default passed in, or null for the getters called without one.
 */
package app.util

import android.os.Bundle
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BundleSafeKtTest {

    @Test
    fun readsStoredValuesAndFallsBackForMissingOrMistypedKeys() {
        val bundle = Bundle().apply {
            putInt("int", 3)
            putLong("long", 4L)
            putString("string", "s")
            putLongArray("longs", longArrayOf(5L, 6L))
            putStringArrayList("strings", arrayListOf("a", "b"))
        }

        assertEquals(3, bundle.getIntSafely("int"))
        assertEquals(4L, bundle.getLongSafely("long"))
        assertEquals("s", bundle.getStringSafely("string"))
        assertArrayEquals(longArrayOf(5L, 6L), bundle.getLongArraySafely("longs"))
        assertEquals(listOf("a", "b"), bundle.getStringArrayListSafely("strings"))

        assertEquals(9, bundle.getIntSafely("missing", 9))
        // Key "string" holds a String, so the Long getter falls back to its default 8.
        assertEquals(8L, bundle.getLongSafely("string", 8L))
        assertNull(bundle.getStringSafely("int"))
        assertNull(bundle.getLongArraySafely("missing"))
    }
}
