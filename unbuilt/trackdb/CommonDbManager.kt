/*
 * Gives the process a single AppDao over the shared common tracking database, which holds the
 * AppConfig and AppIds tables at schema version 1. Everything is built lazily on the first
 * getAppDao call. A process that AppContext treats as main gets a local DAO over the
 * DatabaseHelper. Any other process gets a remote DAO built from the context, and that path never
 * constructs the helper.
 */
package trackdb

import android.content.Context
import app.identity.AppContext
import app.storage.AppDao
import app.storage.LocalAppDao
import app.storage.RemoteAppDao
import app.track.LogContext
import app.track.ProcessUtil
import com.oplus.nearx.track.internal.storage.db.common.entity.AppConfig
import com.oplus.nearx.track.internal.storage.db.common.entity.AppIds
import database.DatabaseConfig
import database.DatabaseHelper
import callback.DatabaseCallback
import sqlite.SupportDatabase

object CommonDbManager {

    /**
     * The name is suffixed only when ProcessUtil says this is not the main process while
     * AppContext says it is; for example, such a process named "p" would use
     * "track_sqlite_common_p".
     */
    private val dbName: String =
        if (ProcessUtil.isMainProcess() || !AppContext.isMainProcess()) {
            "track_sqlite_common"
        } else {
            "track_sqlite_common_" + ProcessUtil.getProcessName()
        }

    private val context: Context by lazy(LazyThreadSafetyMode.PUBLICATION) {
        AppContext.context
    }

    /**
     * Only the local-DAO branch below reads this property, so the helper is constructed only where
     * AppContext reports the main process.
     */
    private val commonDatabase: DatabaseHelper by lazy(LazyThreadSafetyMode.PUBLICATION) {
        val helper = DatabaseHelper(
            context, DatabaseConfig(
                dbName,
                1,
                arrayOf<Class<*>>(AppConfig::class.java, AppIds::class.java),
                DowngradeCallback()
            )
        )
        val threadId = Thread.currentThread().id
        LogContext.logger().log("TrackCommonDbManager", "tapDatabase create in threadId=$threadId")
        helper
    }

    /**
     * With PUBLICATION mode, concurrent first calls may each build a DAO, but only one instance is
     * stored and returned.
     */
    private val commonDao: AppDao by lazy(LazyThreadSafetyMode.PUBLICATION) {
        if (AppContext.isMainProcess()) {
            LocalAppDao(commonDatabase)
        } else {
            RemoteAppDao(context)
        }

    }

    fun getAppDao() = commonDao

    /**
     * A downgrade is only logged; nothing is migrated or dropped here.
     */
    class DowngradeCallback : DatabaseCallback() {
        override fun onDowngrade(db: SupportDatabase?, oldVersion: Int, newVersion: Int) {
            LogContext.logger().log(
                "TrackCommonDbManager",
                "downgrade database from version $oldVersion to $newVersion"
            )
        }
    }
}
