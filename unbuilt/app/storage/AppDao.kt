/*
 * Declares the storage operations for app ids and per-app configs: saving ids, saving a whole
 * config or only its custom head, and reading ids or one config back by app id.
 */
package app.storage

import com.oplus.nearx.track.internal.storage.db.common.entity.AppConfig
import com.oplus.nearx.track.internal.storage.db.common.entity.AppIds

interface AppDao {
    fun saveAppIds(appIds: AppIds)
    fun queryAppIds(): Array<Long>?
    fun saveAppConfig(appConfig: AppConfig)
    fun saveCustomHead(appConfig: AppConfig)
    fun queryAppConfig(appId: Long): AppConfig?
}
