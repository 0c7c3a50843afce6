/*
 * Checks that after reset, BalanceEvent.obtain hands back that same object, with its timestamps
 * cleared to null.
 */
package app.balance

import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test

class BalanceEventTest {

    @Test
    fun resetEventIsHandedBackByObtain() {
        val event = BalanceEvent.obtain()
        event.timestamps = listOf(100L)

        event.reset()

        val reused = BalanceEvent.obtain()
        assertSame(event, reused)
        assertNull(reused.timestamps)
    }
}
