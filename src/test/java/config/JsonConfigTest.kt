/*
 * Checks field reads on one parsed JsonConfig: stored values come back as they are, while an
 * absent key reads as 0 or null.
 */
package config

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class JsonConfigTest {

    @Test
    fun readsPresentMissingNullAndMistypedFields() {
        val config = JsonConfig.parse("""{"count": 7, "name": "ppl", "empty": null, "word": "seven"}""")

        assertEquals(7, config.getInt("count"))
        assertEquals("ppl", config.getString("name"))
        assertFalse(config.isMissing("count"))

        assertTrue(config.isMissing("absent"))
        assertEquals(0, config.getInt("absent"))
        assertNull(config.getString("absent"))

        // A field holding JSON null counts as missing, like an absent key.
        assertTrue(config.isMissing("empty"))
        assertNull(config.getString("empty"))

        // A non-numeric string also reads as 0.
        assertEquals(0, config.getInt("word"))
    }
}
