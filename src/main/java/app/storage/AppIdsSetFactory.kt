/*
 * Builds a new, empty copy-on-write set of Long ids each time it is invoked.
 */
package app.storage

import java.util.concurrent.CopyOnWriteArraySet

internal object AppIdsSetFactory : () -> CopyOnWriteArraySet<Long> {
    override fun invoke(): CopyOnWriteArraySet<Long> = CopyOnWriteArraySet()
}
