/*
 * Supplies config data for one product: it unzips bundled config files into the local dirs, merges
 * the locally stored configs, and decides when a config needs a remote update. Progress is tracked
 * through one ConfigStateListener built on the shared DirConfig, which receives preload, load and
 * failure events keyed by config ID. A ConfigDelegate does the update checks and is told of
 * applied results through onResult, but it exists only when the controller offers a
 * ConfigDataStore service. The expected order is loadConfigs at start-up, then checkUpdate or
 * shouldUpdate per config, and release at the end.
 */
package app.config2

import android.content.Context
import app.cloud.observable.ConfigStateListener
import app.cloudconfig.CloudConfigCtrl
import app.config.ConfigData
import app.config.ConfigItemSpec
import app.config.ConfigTrace
import item.ConfigResult
import logging.CloudLog
import com.heytap.env.TestEnv
import statistics.StatisticsReporter
import java.io.ByteArrayInputStream
import java.util.concurrent.CopyOnWriteArrayList
import provider.ConfigDataStore
import provider.ConfigFile
import provider.ConfigProvider
import asset.ConfigCache
import asset.DatabaseCopier
import asset.DirCopier
import asset.FileCopier
import asset.Unzipper
import condition.MatchConditions
import remote.ConfigRemoteLogger
import remote.ConfigRemoteLoggerDefault

class ConfigSource private constructor(
    private val controller: CloudConfigCtrl,
    private val productId: String,
    private val priority: Int,
    private val dirConfig: DirConfig,
    private val matchConditions: MatchConditions
) : ConfigProvider<ConfigData>, ConfigResultListener {

    private var version: Int = dirConfig.getVersion()

    /**
     * Shared by every path here: the delegate, each ConfigResult from createItem and the
     * unzipper's trace lookup all report through this one listener.
     */
    private val taskManager = ConfigStateListener(this, dirConfig, controller.getLogger())

    /**
     * Built on first read; without a ConfigDataStore service it stays null, so shouldUpdate
     * returns false and release and onResult do nothing. Missing statistics or remote-logger
     * services fall back to defaults instead.
     */
    private val delegate: ConfigDelegate? by lazy {
        val statisticsReporter = controller.getService(StatisticsReporter::class.java) ?: StatisticsReporter.defaultReporter()
        val dataStore = controller.getService(ConfigDataStore::class.java)
        val remoteLogger = controller.getService(ConfigRemoteLogger::class.java) ?: ConfigRemoteLoggerDefault()
        if (dataStore != null) {
            ConfigDelegate(
                dirConfig = dirConfig,
                context = controller,
                taskManager = taskManager,
                statisticsReporter = statisticsReporter,
                dataStore = dataStore,
                    remoteLogger = remoteLogger,
                params = ConfigDelegateParams(
                    statisticsReporter = statisticsReporter,
                    context = controller,
                    packageName = productId,
                    matchConditions = matchConditions
                ),
                signatureKey = signatureKey,
                callback = this
            )
        } else {
            null
        }
    }

    private fun logMessage(obj: Any?, tag: String = "DataSource") {
        controller.getLogger().log(tag, obj.toString())
    }

    /**
     * signature key
     * Set different signatureKey for the test environment and production environment.
     */
    private val signatureKey: String
        get() =
            if (controller.isDebugEnv()) {
                // The getter runs on every access, so the key follows the controller's current
                // debug flag rather than its value at construction.
                TestEnv.cloudConfigSignatureKey()
            } else {
                "3059301306072a8648ce3d020106082a8648ce3d0301070342000458cb8f2f16eb356643b9bc7b7251091dc62d40bebe6daedc0572f93faaeeaa30d0972756dae4e181a450e195e3c41aecdafdcb9bfef9739427edeb5eec8d39da"
            }

    /**
     * Handed to each Unzipper so it can log against the trace for a config ID, creating one if
     * none exists yet.
     */
    private fun traceById(configId: String): ConfigTrace =
        taskManager.getOrCreateTrace(configId)

    /**
     * Any exception from merging is logged and reported to the controller, and an empty list is
     * returned so start-up goes on.
     */
    private fun loadLocalConfigs(): List<ConfigData> {
        logMessage("start checkout local configFiles and do merge when duplicated.", "DataSource")
        val newConfigList: List<ConfigData> =
            try {
                dirConfig.mergeLocalConfigs()
            } catch (e: Exception) {
                logMessage("checkUpdateRequest failed, reason is $e", "Request")
                controller.reportError(e.message ?: "", e)
                CopyOnWriteArrayList()
            }
        logMessage("refresh local configs and newConfigList is $newConfigList", "DataSource")
        return newConfigList
    }

    private fun unzipLocalConfigs(context: Context, localConfigs: List<ConfigFile>): List<ConfigData> {
        val configDataList = CopyOnWriteArrayList<ConfigData>()
        // Each file has its own try block, so a file that fails to unzip or copy is reported and
        // skipped without stopping the rest.
        for (file in localConfigs) {
            try {
                // unzip
                val result = Unzipper(dirConfig, ByteArrayInputStream(file.getBytes()), signatureKey, this::traceById).unzip()
                // copy the unzipped config into the dir of its type
                if (result.isSuccess()) {
                    // Type 1 is copied to the database dir, 2 to the file dir and 3 to the zip
                    // dir. Any other type is copied nowhere but is still added to the returned
                    // list below.
                    when (result.getConfigData()!!.getConfigType()) {
                        1 -> {
                            logMessage(
                                "Local unzip ConfigItem[${result.getConfigData()?.getConfigId()}] and copy to database dir: $result",
                                "Asset"
                            )
                            DatabaseCopier(dirConfig, result, null).copy()
                        }

                        2 -> {
                            logMessage(
                                "Local unzip ConfigItem[${result.getConfigData()?.getConfigId()}] and copy to file dir: $result",
                                "Asset"
                            )
                            FileCopier(dirConfig, result, null).copy()
                        }

                        3 -> {
                            logMessage(
                                "Local unzip ConfigItem[${result.getConfigData()?.getConfigId()}] and copy to ZipFile dir: $result",
                                "Asset"
                            )
                            DirCopier(dirConfig, result, null).copyFiles()
                        }
                    }
                    configDataList.add(result.getConfigData()!!)
                } else {
                    // A failed check keeps this config out of the returned list and is only
                    // logged, not reported to the controller.
                    logMessage(
                        "Local ConfigItem[${result.getConfigData()?.getConfigId()}] ,$result taskName:LocalSourceCloudTask checkFileFailed",
                        "Asset"
                    )
                }
            } catch (e: Exception) {
                logMessage("copy default assetConfigs failed: $e", "Asset")
                controller.reportError(e.message ?: "copy default assetConfigs failed: ", e)
            }
        }
        return configDataList
    }

    /**
     * The spec must carry a config ID, version and DB version, since a null in any of them throws
     * here. Domain and tag IDs come from the match conditions, and disk corruption is only logged.
     */
    override fun createItem(configItem: ConfigItemSpec): ConfigResult =
        ConfigResult.create(
            priority = priority,
            packageName = productId,
            configId = configItem.getConfigId()!!,
            version = configItem.getVersion()!!,
            dbVersion = configItem.getDbVersion()!!,
            expectedDomainId = matchConditions.getDomainId(),
            expectedTagId = matchConditions.getTagId(),
            context = controller,
            taskManager = taskManager,
            onDiskCorrupted = {
                logMessage(it, "TASK")
            }
        )

    override fun logEvent(context: Context, categoryId: String, eventId: String, map: Map<String, String>) {
        controller.reportStatistic(context, categoryId, eventId, map)
    }

    override fun logError(msg: String, throwable: Throwable) {
        controller.reportError(msg, throwable)
    }

    /**
     * Fails every pending config request, as no update check can be made for them.
     */
    @Synchronized
    fun checkUpdates() {
        // Every ID still pending is failed with version 0 and error code -4 through the same
        // listener that tracks it.
        val leftConfigs = taskManager.getPendingConfigIds()
        for (configId in leftConfigs) {
            taskManager.onConfigLoadFailed(
                version = 0,
                configId = configId,
                errorCode = -4,
                cause = IllegalStateException("request configs failed [timeInterval or network Useless] when checking update..")
            )
        }
    }

    /**
     * Reports a configuration quality event to the controller.
     */
    fun reportConfigEvent(configId: String, code: Int, version: Int) {
        controller.onConfigChecked(code, configId, version)
    }

    /**
     * check items update.
     * Items that are still pending are ignored.
     */
    fun shouldUpdate(context: Context, keyList: List<String>): Boolean {
        // Pending IDs are removed first: keys [a, b] with a pending leave [b]. If every key is
        // pending, false is returned without asking the delegate.
        val leftConfigs = keyList - taskManager.getPendingConfigIds()
        if (leftConfigs.isEmpty()) return false
        // The double negation reduces to the delegate's answer. A true result becomes !(false),
        // which is true; false stays false; a null delegate gives !(true), which is false.
        return !(delegate?.checkUpdate(context, productId, leftConfigs.toList())?.not() ?: true)
    }

    /**
     * Reading delegate here builds it if it was never built, so release can create a delegate just
     * to release it.
     */
    fun release() {
        delegate?.release()
    }

    override fun onFailure(t: Throwable) {
        logMessage("on config Data loaded failure: $t")
    }

    fun getTaskManager(): ConfigStateListener = taskManager

    /**
     * The same preload step that loadConfigs runs first for the default IDs.
     */
    fun prefetch(configList: List<String>) {
        taskManager.onConfigBuildAndPreload(configList)
    }

    /**
     * Forwards the config's ID, type and version to the delegate. As in release, this read builds
     * the lazy delegate if needed.
     */
    override fun onResult(result: ConfigData) {
        delegate?.onConfigUpdated(result.getConfigId(), result.getConfigType(), result.getConfigVersion())
    }
    /**
     * Checking update for the given configId.
     *
     * Nothing is done when the config exists locally or is already cached.
     * Without [forceToUpdate] the config request is failed right away.
     */
    fun checkUpdate(context: Context, configId: String, forceToUpdate: Boolean) {
        // 1. skip configs that exist locally or in the cache.
        if (dirConfig.localConfigVersion(configId) > 0 || ConfigCache.getInstance().contains(configId)) {
            return
        }

        // 2. fail the request unless the update is forced.
        if (!forceToUpdate) {
            // Without force, the request fails with the same version 0 and code -4 that
            // checkUpdates uses.
            taskManager.onConfigLoadFailed(
                version = 0,
                configId = configId,
                errorCode = -4,
                cause = IllegalStateException(
                    "request configs failed [timeInterval or network Useless] when checking update..",
                )
            )
            return
        }

        // 3 init check update
        // storage exist config and already has gateway.
        if (controller.isUseCachedConfig() && dirConfig.gatewayVersion() != 0) {
            // When cached configs are in use and the gateway version is nonzero, only a log line
            // is written and no request is sent.
            CloudLog.log(
                "InitCheckUpdate",
                "本地存在配置并且已有网关，初始化不进行请求更新"
            )
        } else {
            // Otherwise an update is requested for this config ID alone.
            controller.requestUpdate(false, listOf(configId))
        }
    }

    /**
     * Loads the asset configs and the locally stored configs.
     */
    fun loadConfigs(
        context: Context,
        localConfigs: List<ConfigFile>, // local config file, read form asset.
        defaultConfigs: List<String>,   // default configId list.
        callback: (List<ConfigData>, () -> Unit) -> Unit    // callback after local cache and default config are loaded.
    ) {
        // 1. prefetch default config.
        taskManager.onConfigBuildAndPreload(defaultConfigs)

        // 2. trying to unzip the local asset configs, and copy them into databases.
        val assetConfigs: List<ConfigData> = unzipLocalConfigs(context, localConfigs)
        // Asset configs reach the listener before the local merge runs, so the hardcoded data is
        // reported first.
        taskManager.onHardcodedConfigLoaded(assetConfigs)

        // 3. trying to load local database cached config, and checks update.
        val cacheConfigs: List<ConfigData> = loadLocalConfigs()
        // The callback gets the merged list and a function. The listener learns of the cache
        // configs only when the caller invokes that function, so the caller controls that timing.
        callback(cacheConfigs) {
            taskManager.onCacheConfigLoaded(cacheConfigs)
        }
    }

    companion object {
        /**
         * The constructor is private, so this is the only way to create a ConfigSource.
         */
        fun create(controller: CloudConfigCtrl, productId: String, priority: Int, dirConfig: DirConfig, matchConditions: MatchConditions): ConfigSource =
            ConfigSource(controller, productId, priority, dirConfig, matchConditions)
    }
}
