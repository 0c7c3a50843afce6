/*
 * Keeps app ids and app configs in a local database, and runs every write and every table read
 * while holding one lock. Each save first queries rows by app_id. If a row is found, only chosen
 * columns are updated; otherwise the object is inserted and conflicts are ignored. App ids are
 * also kept in a lazily built copy-on-write set. The first query on an empty set fills it from the
 * table, and later queries are served from the set.
 */
package app.storage

import android.content.ContentValues
import com.oplus.nearx.track.internal.storage.db.common.entity.AppConfig
import com.oplus.nearx.track.internal.storage.db.common.entity.AppIds
import app.database.DatabaseHelper
import app.database.DatabaseWrapper
import app.database.query.QueryBuilder

class LocalAppDao(private val database: DatabaseHelper) : AppDao {
    companion object

    private val lock = Any()

    /**
     * PUBLICATION lets racing threads each run the factory, but only the first set to be stored is
     * kept, so every caller sees the same cache.
     */
    private val appIdsCache by lazy(LazyThreadSafetyMode.PUBLICATION, AppIdsSetFactory)

    override fun saveAppIds(appIds: AppIds) {
        synchronized(lock) {

            val query = QueryBuilder(selection = "app_id=${appIds.appId}")
            val appId = database.query(query, AppIds::class.java)
            // Any non-null result is treated as an existing row, and only update_time is
            // rewritten, so the stored create time is kept.
            if (appId != null) {
                val values = ContentValues()
                values.put("update_time", System.currentTimeMillis())
                database.update(values, "app_id=${appIds.appId}", AppIds::class.java)
            } else {
                // A new row gets the same value for create time and update time.
                appIds.createTime = System.currentTimeMillis()
                appIds.updateTime = appIds.createTime
                database.insert(listOf(appIds), DatabaseWrapper.InsertType.TYPE_INSERT_IGNORE_ON_CONFLICT)

            }
            // The id joins the cache only once the cache holds the table's ids, so a cached answer
            // never leaves out ids stored by earlier runs.
            if (appIdsCache.isNotEmpty()) {
                appIdsCache.add(appIds.appId)
            }
        }
    }

    override fun queryAppIds(): Array<Long>? {
        // A non-empty cache is returned without the lock or the database; when it is empty, ids
        // are read from the table and put into the cache.
        return if (appIdsCache.isNotEmpty()) {
            // The copy-on-write set is iterated over a snapshot, so adds made while it is copied
            // do not disturb the returned array.
            appIdsCache.toTypedArray()
        } else
            synchronized(lock) {
                val appIds = database.query(QueryBuilder(), AppIds::class.java)
                // A null result returns null and leaves the cache empty; an empty table gives an
                // empty array. In both cases the next call reads the database again.
                appIds?.map { it.appId }?.also { appIdsCache.addAll(it) }?.toTypedArray()
            }
    }

    override fun saveAppConfig(appConfig: AppConfig) {
        synchronized(lock) {

            val query = QueryBuilder(selection = "app_id=${appConfig.appId}")
            val result = database.query(query, AppConfig::class.java)
            if (result != null) {
                val values = ContentValues()
                // A blank customHead leaves the stored custom_head as it was, while channel is
                // overwritten on every update.
                if (!appConfig.customHead.isBlank()) {
                    values.put("custom_head", appConfig.customHead)
                }
                values.put("channel", appConfig.channel)
                database.update(values, "app_id=${appConfig.appId}", AppConfig::class.java)
            } else {
                database.insert(listOf(appConfig), DatabaseWrapper.InsertType.TYPE_INSERT_IGNORE_ON_CONFLICT)
            }
        }

    }

    override fun saveCustomHead(appConfig: AppConfig) {
        synchronized(lock) {
            val query = QueryBuilder(selection = "app_id=${appConfig.appId}")
            val result = database.query(query, AppConfig::class.java)
            if (result != null) {
                val values = ContentValues()
                // Unlike saveAppConfig, this writes customHead even when it is blank and does not
                // touch channel.
                values.put("custom_head", appConfig.customHead)
                database.update(values, "app_id=${appConfig.appId}", AppConfig::class.java)
            } else {
                database.insert(listOf(appConfig), DatabaseWrapper.InsertType.TYPE_INSERT_IGNORE_ON_CONFLICT)
            }
        }
    }

    override fun queryAppConfig(appId: Long): AppConfig? {
        synchronized(lock) {
            val query = QueryBuilder(selection = "app_id=$appId")
            val result = database.query(query, AppConfig::class.java)
            // When several rows match, the first one is returned; null and an empty result both
            // give null.
            return if (result.isNullOrEmpty()) {
                null
            } else {
                result[0]
            }
        }

    }


}
