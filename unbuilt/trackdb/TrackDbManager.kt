/*
 * Gives one appId its tracking-event store and balance store, backed by a database for that appId
 * at schema version 4 holding eight event and balance entity tables. Each store is created on its
 * getter's first call. When AppContext reports the main process, the store wraps the shared
 * database helper. Otherwise it is a provider-based implementation built from the context and
 * leaves the database unbuilt. Constructing the manager already resolves dbName, because
 * databasePath is a plain property that reads it.
 */
package trackdb

import app.identity.AppContext
import app.track.LogContext
import app.track.ProcessUtil
import balance.BalanceStore
import balance.BalanceStoreImpl
import balance.BalanceStoreProviderImpl
import logging.Log2
import com.oplus.nearx.track.internal.storage.db.app.balance.entity.BalanceCompleteness
import com.oplus.nearx.track.internal.storage.db.app.balance.entity.BalanceHashCompleteness
import com.oplus.nearx.track.internal.storage.db.app.balance.entity.BalanceRealtimeCompleteness
import com.oplus.nearx.track.internal.storage.db.app.track.entity.TrackEventAllNet
import com.oplus.nearx.track.internal.storage.db.app.track.entity.TrackEventHashAllNet
import com.oplus.nearx.track.internal.storage.db.app.track.entity.TrackEventHashWifi
import com.oplus.nearx.track.internal.storage.db.app.track.entity.TrackEventRealTime
import com.oplus.nearx.track.internal.storage.db.app.track.entity.TrackEventWifi
import database.DatabaseConfig
import database.DatabaseHelper
import callback.DatabaseCallback
import java.io.File
import sqlite.SupportDatabase
import trackevent.dao.TrackEventDao
import trackevent.dao.TrackEventDaoImpl
import trackevent.dao.TrackEventDaoProviderImpl

/**
 * @description: 存放本appId的一些映射对象
 **/
class TrackDbManager(private val appId: Long) {

    /**
     * Captured once at construction from AppContext; it decides the DAO branches below, while
     * ProcessUtil's separate main-process check is what picks the file name.
     */
    private val isMainProcess = AppContext.isMainProcess()
    /**
     * For appId 42 the name is "track_sqlite_42", unless ProcessUtil says not main while
     * AppContext says main, giving "track_sqlite_<process name>_42".
     */
    private val dbName: String by lazy(LazyThreadSafetyMode.PUBLICATION) {
        Log2.log("TrackDbManager", "dbName: ${ProcessUtil.isMainProcess()}, $isMainProcess")
        if (ProcessUtil.isMainProcess() || !isMainProcess) {
            "track_sqlite_$appId"
        } else {
            "track_sqlite_" + ProcessUtil.getProcessName() + "_" + appId
        }
    }

    /**
     * Kept in the companion object so every manager passes the same entity list to its
     * DatabaseConfig.
     */
    companion object {
        //所有数据库的Entity类
        private val entityClasses = arrayOf<Class<*>>(
            TrackEventAllNet::class.java,
            TrackEventWifi::class.java,
            TrackEventRealTime::class.java,
            TrackEventHashWifi::class.java,
            TrackEventHashAllNet::class.java,
            BalanceCompleteness::class.java,
            BalanceRealtimeCompleteness::class.java,
            BalanceHashCompleteness::class.java,

        )

    }

    /**
     * Inner, so each manager's helper gets its own instance; a downgrade is only logged.
     */
    inner class DowngradeCallback : DatabaseCallback() {
        override fun onDowngrade(db: SupportDatabase?, oldVersion: Int, newVersion: Int) {
            LogContext.logger().log(
                "TrackDbManager",
                "downgrade database from version $oldVersion to $newVersion"
            )
        }
    }

    /**
     * Default lazy mode is synchronized, so even when both DAOs initialize concurrently they share
     * one helper per manager.
     */
    val database: DatabaseHelper by lazy {
        val helper = DatabaseHelper(
            AppContext.context, DatabaseConfig(
                dbName,
                4,
                entityClasses,
                DowngradeCallback(),
            )
        )
        val threadId = Thread.currentThread().id
        LogContext.logger().log("TrackDbManager", "tapDatabase create in threadId=$threadId")
        // The database is built on first use, which only the main process's DAOs make, and this
        // call opens the writable connection at once; write-ahead logging is switched off on it.
        helper.writableDatabase.setWriteAheadLoggingEnabled(false)
        helper
    }

    /**
     * Evaluated during construction, which forces dbName's initializer to run at that point rather
     * than on first database use.
     */
    private val databasePath: File = AppContext.context.getDatabasePath(dbName)

    /**
     * Under PUBLICATION mode, racing first calls may each build and log a DAO, but only one is
     * kept; the main-process variant also receives the database file path.
     */
    private val trackDataDao: TrackEventDao by lazy(LazyThreadSafetyMode.PUBLICATION) {
        LogContext.logger().log("TrackDbManager", "appId=$appId,  trackDataDao isMainProcess=${ProcessUtil.isMainProcess()}")
        if (isMainProcess) {
            TrackEventDaoImpl(appId,database,databasePath)
        } else {
            TrackEventDaoProviderImpl(appId, AppContext.context)
        }
    }

    fun getTrackEventDao() = trackDataDao

    /**
     * Same process split as the event DAO, but the main-process store receives only the helper,
     * not the file path.
     */
    private val balanceDataDao: BalanceStore by lazy(LazyThreadSafetyMode.PUBLICATION) {
        LogContext.logger().log("TrackDbManager", "appId=$appId, balanceDataDao isMainProcess=${ProcessUtil.isMainProcess()}")
        if (isMainProcess) {
            BalanceStoreImpl(appId, database)
        } else {
            BalanceStoreProviderImpl(appId, AppContext.context)
        }
    }

    fun getBalanceStore() = balanceDataDao
}
