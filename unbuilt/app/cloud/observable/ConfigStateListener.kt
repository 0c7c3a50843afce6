/*
 * Tracks the lifecycle of each config id as a ConfigTrace and relays every Logger callback to
 * registered listeners. Each callback looks up the trace for its id in a concurrent map, creating
 * one on first sight with its preloaded flag taken from preloadedConfigIds. It then records a
 * numeric step code and any state, version or path the callback carries. Listeners are called over
 * a snapshot copy, and the update, new-version and failure callbacks finish by reporting to the
 * ConfigSource. Preloaded ids are kept in arrival order and, together with other traced ids, form
 * the pending list.
 */
package app.cloud.observable

import app.config.ConfigData
import app.config.ConfigTrace
import app.config2.ConfigSource
import app.config2.DirConfig
import app.core.ConfigPaths
import app.core.Logger
import app.log.LogWriter
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

internal class ConfigStateListener(
    private val callback: ConfigSource,
    private val dirConfig: DirConfig,
    private val logger: LogWriter,
    ) : Logger {
    private fun logInfo(string: String) = logger.debug("ConfigState", string)
    private fun logError(string: String) = logger.error("ConfigState", string)

    /**
     * Ids in the order they were first marked preloaded; every trace creation reads this list, so
     * a trace created late still starts with the right flag.
     */
    private val preloadedConfigIds = CopyOnWriteArrayList<String>()
    /**
     * One trace per config id; this class only adds or replaces entries and never removes them.
     */
    private val traces = ConcurrentHashMap<String, ConfigTrace>()
    private val listeners = CopyOnWriteArrayList<Logger>()

    override fun onNetworkChanged(networkType: String) {
        // toList() iterates over a snapshot, so a listener added or removed during dispatch does
        // not affect this round.
        listeners.toList().forEach {
            it.onNetworkChanged(networkType)
        }
    }

    /**
     * Step code 10 marks a version check; the other callbacks use 20 for a new version, 40 for
     * loading, 101 or -8 for updated, 1 for cache loaded and 200 for failed.
     */
    override fun onConfigVersionChecking(configId: String) {
        (traces[configId] ?: ConfigTrace(dirConfig,configId, preloaded = preloadedConfigIds.contains(configId)).also {
            traces[configId] = it
            logInfo("new Trace[$configId] is create when onConfigVersionChecking....")
        }).also { trace ->
            trace.addStep(10)
        }
        listeners.toList().forEach {
            it.onConfigVersionChecking(configId)
        }
    }

    /**
     * The step argument is stored as the trace's progress before the loading code 40 is added.
     */
    override fun onConfigLoading(state: Int, configId: String, step: Int) {
        (traces[configId] ?: ConfigTrace(dirConfig,configId, preloaded = preloadedConfigIds.contains(configId)).also {
            traces[configId] = it
            logInfo("new Trace[${configId}] is create when onConfigLoading....")
        }).also { trace ->
            trace.setProgress(step)
            trace.addStep(40)
        }
        listeners.toList().forEach {
            it.onConfigLoading(state, configId, step)
        }
    }

    override fun onConfigBuildAndPreload(configIdList: List<String>) {
        logInfo("onConfigBuild and preload.. $configIdList")
        // An empty list is ignored outright, so listeners are not notified either.
        if (configIdList.isNotEmpty()) {

            // Locking makes the contains check and addAll a single step against concurrent calls
            // of this method, so two racing lists cannot both add the same id.
            synchronized(preloadedConfigIds) {
                // Only ids not yet preloaded go further; their existing traces are flagged now,
                // and ids without a trace get the flag when one is created. For example, [a,b]
                // with a already preloaded adds only b.
                configIdList.filter { !preloadedConfigIds.contains(it) }.also {
                    it.forEach { configId ->
                        traces[configId]?.setPreloaded(true)
                    }
                }.apply {
                    preloadedConfigIds.addAll(this)
                }
            }
            // Listeners get the full input list, ids that were already preloaded included.
            listeners.toList().forEach {
                it.onConfigBuildAndPreload(configIdList)
            }
        }
    }

    override fun onConfigUpdated(state: Int, configId: String, step: Int, path: String) {
        logInfo("onConfigUpdated .. [${configId}, ${state}, ${step}] -> $path")
        // The stored version is advanced only when the update produced a file path.
        if(path.isNotEmpty()) {
            dirConfig.updateVersion(configId, step)
        }
        (traces[configId] ?: ConfigTrace(dirConfig,configId, preloaded = preloadedConfigIds.contains(configId)).also {
            traces[configId] = it
            logInfo("new Trace[${configId}] is create when onConfigUpdated....")
        }).also { trace ->
            trace.setConfigType(state)
            trace.setPath(path)
            trace.setConfigVersion(step)
            // A positive version records success as 101; zero or a negative version records -8.
            trace.addStep(if(step > 0) 101 else -8)
        }

        listeners.toList().forEach {
            it.onConfigUpdated(state, configId, step, path)
        }
        // The result goes to the ConfigSource only after every listener has been told.
        callback.onResult(ConfigData(configId, state, step))
    }

    override fun onConfigNewVersion(state: Int, configId: String, step: Int) {
        (traces[configId] ?: ConfigTrace(dirConfig,configId, preloaded = preloadedConfigIds.contains(configId)).also {
            traces[configId] = it
            logInfo("new Trace[$configId] is create when onConfigNewVersion....")
        }).also { trace ->
            trace.setConfigType(state)
            trace.addStep(20)
        }

        listeners.toList().forEach {
            it.onConfigNewVersion(state, configId, step)
        }
        // Unlike the updated callback, a new version is reported as an event rather than as a
        // result.
        callback.reportConfigEvent(configId, state, step)
    }

    override fun onCacheConfigLoaded(configList: List<ConfigData>) {
        logInfo("onConfig cached .. $configList")
        // Each ConfigData is destructured as id, state and version, and the version is written to
        // dirConfig for every entry; the trace path is then rebuilt from its pathTemplate with
        // these three values.
        configList.forEach { (configId, configState, configVersion) ->
            dirConfig.updateVersion(configId, configVersion)
            (traces[configId]?.also { trace ->
                trace.setConfigType(configState)
                trace.setConfigVersion(configVersion)
                trace.setPreloaded(preloadedConfigIds.contains(configId))
            } ?: ConfigTrace(
                dirConfig,
                configId,
                configState,
                configVersion,
                preloaded = preloadedConfigIds.contains(configId)
            ).also {
                traces[configId] = it
                logInfo("new Trace[$configId] is create when onCacheConfigLoaded....")
            }).also { trace ->
                trace.setPath(ConfigPaths.build(trace.pathTemplate, configId, configVersion, configState))
                trace.addStep(1)
            }
        }
        listeners.toList().forEach {
            it.onCacheConfigLoaded(configList)
        }
    }

    override fun onHardcodedConfigLoaded(configList: List<ConfigData>) {
        logInfo("on hardcoded Configs copied and preload.. $configList")
        // Unlike cached configs, hardcoded ones update no stored version, set no path and add no
        // step code; existing traces are flagged hardcoded.
        configList.forEach { (configId, configState, configVersion) ->
            traces[configId]?.also { trace ->
                trace.setConfigType(configState)
                trace.setConfigVersion(configVersion)
                trace.setHardcoded(true)
                trace.setPreloaded(preloadedConfigIds.contains(configId))
            } ?: ConfigTrace(
                dirConfig,
                configId,
                configState,
                configVersion,
                true,
                preloaded = preloadedConfigIds.contains(configId)
            ).also {
                traces[configId] = it
                logInfo("new Trace[$configId] is create when onHardCodeLoaded....")
            }
        }
        listeners.toList().forEach {
            it.onHardcodedConfigLoaded(configList)
        }
    }

    override fun onConfigLoadFailed(state: Int, configId: String, step: Int, e: Throwable?) {
        logError("onConfig loading failed.. [${configId}, ${state}] -> $step(message:$e)")
        // A failure never creates a trace; only an id that is already tracked records its progress
        // and code 200.
        traces[configId]?.let { trace ->
            trace.setProgress(step)
            trace.addStep(200)
        }
        listeners.toList().forEach {
            it.onConfigLoadFailed(state, configId, step, e)
        }
        // A null cause is replaced by an IllegalStateException naming the step, so onFailure
        // always receives a non-null Throwable.
        callback.onFailure(e ?: IllegalStateException("download failed, current step is $step"))
    }

    fun getPendingConfigIds(): List<String> {
        // Preloaded ids come first in their own order, followed by the other traced ids in map
        // order; for example, preloaded [a,b] and traces {b,c} give [a,b,c].
        return if(traces.isNotEmpty()) {
            preloadedConfigIds + traces.keys.filter { !preloadedConfigIds.contains(it) }
        }else {
            // With no traces, the live preloadedConfigIds list itself is returned rather than a
            // copy.
            preloadedConfigIds
        }
    }

    fun getOrCreateTrace(configId: String): ConfigTrace {
        return traces[configId] ?: ConfigTrace(dirConfig,configId, preloaded = preloadedConfigIds.contains(configId)).also {
            logInfo("new Trace[$configId] is created.")
        }.let {
            // putIfAbsent returns the trace another thread stored first, so all callers share one
            // instance; the log line above still fires for a candidate that gets discarded.
            traces.putIfAbsent(configId, it) ?: it
        }
    }

}
