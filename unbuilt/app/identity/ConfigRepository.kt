/*
 * Keeps one TrackCore per app ID in a concurrent map and routes config queries to it, while the
 * list of known IDs is read from the common database.
 */
package app.identity

import app.track.model.TrackCore
import com.oplus.nearx.track.internal.storage.db.common.entity.AppConfig
import trackdb.CommonDbManager
import java.util.concurrent.ConcurrentHashMap

object ConfigRepository {
    // 按 appId 缓存的实例
    private val cache = ConcurrentHashMap<Long, TrackCore>()

    @Synchronized
    private fun getOrCreateEntry(id: Long): TrackCore {
        if (cache[id] == null) {
            val entry = TrackCore(id)
            cache.putIfAbsent(id, entry)
        }
        return cache[id]!!
    }

    /**
     * The lock-free read comes first, and only a miss takes the synchronized path, which re-checks
     * so concurrent misses share one instance.
     */
    fun getEntry(id: Long): TrackCore {
        return cache[id] ?: getOrCreateEntry(id)
    }


    fun fetchConfig(id: Long, callback: (AppConfig) -> Unit) {
        val entry = getEntry(id)
        entry.queryAppConfig { config -> callback(config) }
    }

    fun getAllIds(): Array<Long> {
        return CommonDbManager.instance.commonDao2.queryAppIds()
    }

}
