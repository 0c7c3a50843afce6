/*
 * Builds, caches and runs a cloud configuration controller. `ConfigBuilder.build` either returns a
 * still-live controller for the same cache key or creates a new one, registers its services and
 * runs `init`. `init` starts the config source, may register a network receiver, and then decides
 * whether to fetch updates at once. Update requests pass time throttles and a delay policy, which
 * may post the fetch to a private handler thread instead. Config modules are created lazily per
 * config id, cached in `moduleCache`, and told when their trace reaches a loaded or updated state.
 * Call adapters and converters are found by walking ordered factory lists, where the first
 * non-null result wins.
 */
package app.cloudconfig

import android.content.Context
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.Message
import app.cloud.annotation.ParamAnnotationFactory
import app.cloud.core.AreaHost
import app.cloud.core.CallAdapter
import app.cloud.core.CloudApi
import app.cloud.core.ConfigFile
import app.cloud.core.Converter
import app.cloud.core.DataProvider
import app.cloud.core.ErrorReporter
import app.cloud.core.ExceptionFilter
import app.cloudconfig.ModuleStateListener
import app.cloud.core.Region
import app.cloud.core.StatisticHandler
import app.cloud.core.StatisticReporterImpl
import app.cloud.device.DeviceInfo
import app.cloud.log.LogLevel
import app.cloud.log.Logger
import app.cloud.match.CacheKey
import app.cloud.match.ConfigParams
import app.cloud.match.DeviceParams
import app.cloud.match.MatchConditions
import app.cloud.net.HttpClient
import app.cloud.net.NetworkCallback
import app.cloud.network.NetworkReceiver
import app.cloud.observable.ConfigType1Provider
import app.cloud.observable.ConfigType2Provider
import app.cloud.observable.ConfigType3Provider
import app.cloud.observable.DefaultAreaHost
import app.cloud.observable.EntityConverter
import app.cloud.observable.ObservableAdapter
import app.cloud.retry.DefaultRetryPolicy
import app.cloud.retry.RetryPolicy
import app.cloud.sdk.SdkInfo
import app.cloud.service.ParamHandler
import app.cloud.service.ServiceManager
import app.cloud.task.TaskDispatcher
import app.config.ConfigQuery
import app.config2.ConfigResultListener
import app.config.ConfigTrace
import app.config2.ConfigSource
import app.config2.DelayPolicy
import app.config2.DirConfig
import app.util.DeviceUtil
import app.util.LogUtil
import app.util.Platform
import java.lang.ref.WeakReference
import java.lang.reflect.Method
import java.lang.reflect.Type
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicBoolean

/**
 * The constructor is private, so controllers come only from `ConfigBuilder.build`. That method
 * passes the builder's `maxRetry` as `interval` and `strictMode` as `checkOnInit`.
 */
class CloudConfigCtrl private constructor(
    val context: Context,
    private val env: Env,
    private val logger: Logger,
    interval: Int,
    private val dataProviderFactory: DataProvider.Factory<*>,
    private val entityConverterFactory: Converter.EntityConverterFactory,
    private val entityAdaptFactories: MutableList<CallAdapter.Factory>,
    private val convertFactories: MutableList<ConfigFile>,
    private val services: List<Class<*>>,
    private val productId: String,
    channel: String,
    private val params: MatchConditions,
    private val fireUntilFetched: Boolean,
    private val listenNetwork: Boolean,
    appKey: String,
    private var useCachedConfig: Boolean,
    private var checkOnInit: Boolean,
) : ErrorReporter, CloudApi {

    companion object {

        /**
         * Values are weak references, so a cached controller can still be garbage-collected.
         * `build` then finds `get()` returning null and stores a fresh controller under the same
         * key.
         */
        private val instanceMap by lazy { ConcurrentHashMap<CacheKey, WeakReference<CloudConfigCtrl>>() }

        val instances: ConcurrentHashMap<CacheKey, WeakReference<CloudConfigCtrl>> get() = instanceMap

        /**
         * Minimum interval in milliseconds between gateway-triggered update checks
         */
        private var checkIntervalMs = 90_000
    }

    /**
     * Logs the receiver's `toString()`, which lets string literals log themselves at warn level,
     * for example `"...".logWarn(tag)`.
     */
    private fun Any.logWarn(tag: String) {
        logger.warn(tag, toString())
    }

    private fun Any.logDebug(tag: String = "CloudConfig") {
        logger.debug(tag, toString())
    }

    /**
     * This is private, but `ConfigBuilder.verifyCachedInstance` calls it on an existing controller
     * because a nested class can reach its outer class's private members.
     */
    private fun logCloudConfigTag(msg: String) {
        logger.warn("CloudConfig", msg)
    }

    /**
     * Created on the first delayed update request and bound to its own `HandlerThread`. It is null
     * before that and again after `destroy`.
     */
    private var mHandler: Handler? = null
    /**
     * Only this list is searched by `getConverter`, and it starts with the entity converter so
     * that one is tried first.
     */
    private val converterFactories = mutableListOf<Converter.Factory>(EntityConverter.create())
    private val serviceManager = ServiceManager(this)
    private val serviceRegistry = ServiceRegistry()
    /**
     * Maps config id to its data provider. `getModule` fills it, `onConfigChecked` checks the
     * provider's type in it, and `destroy` clears it.
     */
    private val moduleCache = ConcurrentHashMap<String, DataProvider<*>>()
    /**
     * Written only when `fetchUpdate` reports a dispatched fetch. Both throttles measure from it,
     * and its start value of 0 lets the first check through.
     */
    private var lastCheckTime = 0L
    private var networkReceiver: NetworkReceiver? = null
    /**
     * Its `version` decides whether a cached config may skip the initial fetch, where 0 means no
     * local config. `notifyUpdate` also compares gateway versions against it.
     */
    private val localStore = DirConfig(
        context, env, productId, channel, params.toString(),
        logger, listenNetwork, appKey
    )

    /**
     * Kotlin runs property initializers in declaration order, so `localStore` must be declared
     * above this line; otherwise the config source would receive a null store.
     */
    private val dataSourceManager: ConfigSource =
        ConfigSource.create(this, productId, interval, localStore, params)

    /**
     * Becomes true once initialization has run far enough. Before that, `updateConfigState` does
     * nothing and `getModule` skips its state refresh.
     */
    private val mStarted = AtomicBoolean(false)
    /**
     * These keys are handed to the delay policy and prefixed with the product id, so different
     * products keep separate stored values.
     */
    private val serverVersionKey = "$productId-intervalParameter"

    private val lastCheckUpdateTimeKey = "$productId-lastCheckUpdateTime"

    val delayPolicy = DelayPolicy(this)

    /**
     * Set by `compareAndSet` in `requestUpdate`, so only one caller can queue a delayed fetch
     * while it is true.
     */
    var delayPending = AtomicBoolean(false)

    /**
     * On the main thread the work is moved to `TaskDispatcher`. On any other thread `init` runs
     * inline, so `build` does not return until initialization finishes.
     */
    private fun initOnThread() {
        if (Platform.isMainThread()) {
            TaskDispatcher.execute(Runnable {
                LogUtil.debug("CloudConfigCtrl", " running Main Thread")
                init()
            })
        } else {
            LogUtil.debug("CloudConfigCtrl", "running IO Thread")
            init()
        }

    }

    /**
     * The fixed window is 120,000 ms and `force` skips it. Example: `lastCheckTime` 100,000 and
     * now 200,000 give a difference of 100,000, which is not above 120,000, so this logs and
     * returns false.
     */
    private fun isIntervalElapsed(force: Boolean): Boolean {

        return if (System.currentTimeMillis() - lastCheckTime > 2 * 60 * 1000 || force) {
            true
        } else {
            "you has already requested in last 120 seconds from CheckUpdate".logWarn("Update($productId)")
            false
        }
    }

    /**
     * Unlike `isIntervalElapsed`, this check has no force bypass and uses `checkIntervalMs`.
     * Example: a difference of 95,000 exceeds 90,000 and passes, while 60,000 logs and returns
     * false.
     */
    private fun isGatewayIntervalElapsed(): Boolean {

        return if (System.currentTimeMillis() - lastCheckTime > checkIntervalMs) {
            true
        } else {
            ("you has already requested in last ${checkIntervalMs / 1000} seconds " +
                    "[Gateway version checker] form Gateway").logWarn("Update($productId)")
            false
        }
    }

    /**
     * The search starts just after `skipPast`. When `skipPast` is null or not in the list,
     * `indexOf` gives -1, so the search starts at 0. If no factory yields an adapter, the
     * exception lists the skipped and the tried factory classes.
     */
    private fun getCallAdapter(
        skipPast: CallAdapter.Factory?,
        returnType: Type?,
        annotations: Array<Annotation>?
    ): CallAdapter<*, *> {

        // Both checks throw `IllegalArgumentException` with the given message before any factory
        // is asked.
        requireNotNull(returnType, { "returnType == null" })
        requireNotNull(annotations, { "annotations == null" })
        // Example: with three factories and `skipPast` at index 1, `start` is 2, so only index 2
        // is tried and indices 0 and 1 are reported as skipped.
        val start = this.entityAdaptFactories.indexOf(skipPast) + 1
        val count = this.entityAdaptFactories.size
        for (i in start until count) {
            val adapter = (this.entityAdaptFactories.get(i))
                .get(returnType, annotations, this)
            if (adapter != null) {
                return adapter
            }
        }
        val builder = StringBuilder(
            "Could not locate call adapter for ").append(returnType).append(".\n")
        if (skipPast != null) {
            builder.append("  Skipped:")
            for (i in 0 until start) {
                builder.append("\n   * ").append((this.entityAdaptFactories.get(i)).javaClass.getName())
            }
            builder.append('\n')
        }
        builder.append("  Tried:")
        for (i in start until this.entityAdaptFactories.size) {
            builder.append("\n   * ").append((this.entityAdaptFactories.get(i)).javaClass.getName())
        }
        throw IllegalArgumentException(builder.toString())
    }

    /**
     * Follows the same first-match walk as `getCallAdapter`, but over `converterFactories`. The
     * cast to `Converter<In, Out>` is unchecked, so a wrong type pairing surfaces only where the
     * converter is used.
     */
    @Suppress("UNCHECKED_CAST")
    private fun <In, Out> getConverter(skipPast: Converter.Factory?, inType: Type?, outType: Type?): Converter<In, Out> {

        val start = this.converterFactories.indexOf(skipPast) + 1
        val count = this.converterFactories.size
        for (i in start until count) {
            val converter = (this.converterFactories.get(i)).get(this, inType, outType)
            if (converter != null) {
                return converter as Converter<In, Out>
            }
        }
        val builder = StringBuilder("Could not locate converter from ").append(inType)
            .append(" to ").append(outType).append(".\n")
        if (skipPast != null) {
            builder.append("  Skipped:")
            for (i in 0 until start) {
                builder.append("\n   * ").append((this.converterFactories.get(i)).javaClass.getName())
            }
            builder.append('\n')
        }
        builder.append("  Tried:")
        for (i in start until this.converterFactories.size) {
            builder.append("\n   * ").append((this.converterFactories.get(i)).javaClass.getName())
        }
        throw IllegalArgumentException(builder.toString())
    }

    /**
     * Passing null for `skipPast` makes the search cover the whole list.
     */
    fun getCallAdapterPublic(returnType: Type, annotations: Array<Annotation>): CallAdapter<*, *> =
        getCallAdapter(null, returnType, annotations)

    fun <In, Out> getConverterPublic(inType: Type, outType: Type): Converter<In, Out> =
        getConverter(null, inType, outType)

    /**
     * @return ConfigQuery for get value from configuration
     */
    fun getConfigByCode(configCode: String): ConfigQuery =
        ConfigQuery.create(this, configCode)

    /**
     * Returns null for any class never registered. `build` registers the statistic, HTTP, area
     * host, retry and network services, and the error reporter only when one is set.
     */
    fun <T> getService(clazz: Class<T>): T? =
        serviceRegistry.get(clazz)

    fun getLogger(): Logger {
        return logger
    }

    /**
     * Runs when `build` reuses a cached controller. It prefetches the config ids of the given
     * service classes, then asks for an update unless cached config is allowed and a local version
     * exists.
     */
    private fun registerServices(serviceArray: Array<out Class<*>>?) {

        if (serviceArray == null || serviceArray.isEmpty()) return
        // 从引擎获取configId ，本地读取本地缓存
        dataSourceManager.prefetch(
            serviceArray.mapTo(ArrayList(serviceArray.size))
            { getServiceInfo(it).first })
        // 更新配置
        if (useCachedConfig && localStore.version != 0) {
            logger.debug(
                "InitCheckUpdate",
                "本地存在配置并且已有网关，初始化不进行请求更新"
            )
            return
        } else {
            requestUpdate(false)
        }
    }

    /**
     * `delayPolicy` is initialized before the config source starts, because the start callback may
     * call `requestUpdate`, which consults the policy.
     */
    private fun init() {

        DeviceInfo.init(context, params.getDeviceParam())
        delayPolicy.init(checkOnInit, serverVersionKey, lastCheckUpdateTimeKey)
        val areaHost = getService(AreaHost::class.java)
        areaHost?.bind(this)
        // 监听网络变化
        if (listenNetwork) {
            val netFilter = IntentFilter()
            netFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION)
            // The receiver only accepts broadcasts from senders holding `CHANGE_NETWORK_STATE`.
            // The flags overload with `RECEIVER_EXPORTED` is used only on API 33 and above, where
            // that constant exists.
            val receiver = NetworkReceiver(this, localStore)
            networkReceiver = receiver
            // 监听网络状态
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
                // 在API级别 33及以上则可以使用
                context.registerReceiver(
                    receiver, netFilter,
                    android.Manifest.permission.CHANGE_NETWORK_STATE, null,
                    Context.RECEIVER_EXPORTED
                )
            } else {
                context.registerReceiver(
                    receiver, netFilter,
                    android.Manifest.permission.CHANGE_NETWORK_STATE, null
                )
            }
        }
        SdkInfo.init(context, "2.4.2.1")

        // The retry policy is set up before the config source starts, so it is ready before any
        // fetch.
        val retryPolicy = getService(RetryPolicy::class.java)
        retryPolicy?.init(this, context, params.getRetryParam())

        // 初始化Engine
        dataSourceManager.start(
            context,
            convertFactories,
            services.map { getServiceInfo(it).first }) { _, libCheckUpdate ->
            if (!fireUntilFetched) {
                // Without `fireUntilFetched`, the controller counts as started before any fetch,
                // so modules created now already get state updates.
                mStarted.set(true)
            }
            // 状态更新
            libCheckUpdate()
            // The startup fetch is made only when the registered `NetworkCallback` reports a
            // network; offline, the controller is marked started and the source is released.
            if (isNetworkConnected()) {
                if (isUseCachedConfig() && localStore.version != 0) {
                    logger.debug(
                        "InitCheckUpdate",
                        "本地存在配置并且已有网关，初始化不进行请求更新"
                    )
                } else {
                    logger.debug(
                        "InitCheckUpdate",
                        "初始化进行请求更新"
                    )
                    // This goes through the delay policy, so `init` may be true because a delayed
                    // fetch was queued rather than run. The `compareAndSet` then marks the start
                    // for the `fireUntilFetched` case, where `mStarted` is still false.
                    val init = requestUpdate(false)
                    mStarted.compareAndSet(
                        false,
                        true
                    )
                    ("on ConfigInstance initialized , net checkUpdating ${if (init) {
                        "success"
                    } else {
                        "failed"
                    }}, and fireUntilFetched[$fireUntilFetched]\n").logDebug()
                    // A failed or dropped startup request releases the data source.
                    if (!init) {
                        dataSourceManager.release()
                    }
                }
            } else {
                mStarted.compareAndSet(false, true)
                dataSourceManager.release()
            }

        }
    }

    /**
     * Called directly by `requestUpdate` and, for delayed fetches, by `MessageHandler` on the
     * handler thread. A failed dispatch leaves `lastCheckTime` unchanged, so the throttles do not
     * start counting.
     */
    private fun fetchUpdate(keyList: List<String>): Boolean {

        val fetch = dataSourceManager.checkUpdateWith(context, keyList)
        if (fetch) {
            lastCheckTime = System.currentTimeMillis()
        }
        return fetch
    }

    /**
     * Without force, the delay policy picks one of three paths. Disabled or not delaying means an
     * immediate fetch. Delaying means queuing a message, and the result is whether the message was
     * posted. If a delayed fetch is already queued or pending, the call is dropped and returns
     * false.
     */
    fun requestUpdate(
        force: Boolean,
        keyList: List<String> = CopyOnWriteArrayList()
    ): Boolean {
        // force bypasses the delay policy and fetches at once. The result tells whether a fetch
        // was dispatched or queued for later.
        if (force) {
            return fetchUpdate(keyList)
        } else {
            if (delayPolicy.isEnabled()) {
                if (delayPolicy.shouldDelay()) {
                    // The thread is named after the product and lives until `destroy` quits its
                    // looper.
                    if (mHandler == null) {
                        //子线程
                        val thread = HandlerThread("$productId-discreteDelay")
                        thread.start()
                        mHandler = Handler(thread.looper, MessageHandler(this))
                    }
                    // Message code 1 is the delayed-fetch message that `MessageHandler` handles,
                    // so a queued one means a delay is already running.
                    if (mHandler!!.hasMessages(1)) {
                        logger.debug("Delay", "正在延迟期间，请稍后重试。")
                    } else if (delayPending.compareAndSet(false, true)) {
                        val msg = mHandler?.obtainMessage()
                        if (msg != null) {
                            msg.what = 1
                            msg.obj = keyList
                            //开启延迟
                            val delay = delayPolicy.getDelayTime()
                            // `sendMessageDelayed` takes milliseconds, so the policy's delay is
                            // used as milliseconds here.
                            return mHandler?.sendMessageDelayed(msg, delay) == true
                        }
                    } else {
                        logger.debug("Delay", "当前有任务尚未完成，请稍后重试。")
                    }
                } else {
                    return fetchUpdate(keyList)
                }
            } else {
                return fetchUpdate(keyList)
            }
        }
        // Reached only when the request was dropped during a delay, or when no message could be
        // obtained.
        return false
    }

    fun isUseCachedConfig(): Boolean {
        return useCachedConfig
    }

    fun isFireUntilFetched() = fireUntilFetched

    fun isStarted() = mStarted.get()

    fun getServiceInfo(service: Class<*>): Pair<String, Int> = serviceManager.getServiceInfo(service)

    /**
     * Without `force`, a cached provider is returned. With `force`, a new provider is built and
     * replaces the cached one. A config type of 0 in the trace counts as unset and takes the
     * caller's type. The new provider is registered and hears about changes only in loaded or
     * updated states.
     */
    fun getModule(moduleId: String, configType: Int, force: Boolean = false): DataProvider<*>? {

        val dataSource: DataProvider<*>?
        dataSource = if (!force && moduleCache.containsKey(moduleId)) {
            moduleCache[moduleId]
        } else {
            val data = getConfigTrace(moduleId)
            if (data.getConfigType() == 0) {
                data.setConfigType(configType)
            }
            // The state refresh is skipped until the controller has started, and for inactive
            // traces.
            if (mStarted.get() && data.isActive()) {
                updateConfigState(moduleId)
            }
            val moduleFactory = dataProviderFactory
            val instance = moduleFactory.create(context, data)
            data.registerObserver {
                if (ConfigResultListener.isLoaded(data.getState()) || ConfigResultListener.isUpdated(data.getState()))
                    instance.onConfigChanged(data.getConfigId(), data.getVersion(), data.getPath())

            }
            serviceManager.getProviderRegistry().register(instance)
            moduleCache[moduleId] = instance
            instance
        }
        return dataSource
    }

    /**
     * Each call asks the state listener of the config source for the trace of the given config id.
     */
    fun getConfigTrace(configId: String): ConfigTrace {

        val dataSource: ConfigTrace = dataSourceManager
            .stateListener
            .trace(configId)
        return dataSource
    }

    fun getStateListener(): ModuleStateListener = dataSourceManager.stateListener

    fun getParamId() = params.getParamId()

    /**
     * 判断当前是否连接网络
     * @return 网络连接
     */
    fun isNetworkConnected(): Boolean {

        // Reports false when no `NetworkCallback` is registered; `build` always registers one.
        val callback = getService(NetworkCallback::class.java)
        return if (callback?.isNetworkAvailable() == true) true else false
    }

    @Synchronized
    fun notifyUpdate(version: Int) {
        "notify Update :productId $productId, new version $version".logDebug()
        if (isNetworkConnected() && isGatewayIntervalElapsed()) {
            if (version > localStore.version) {
                requestUpdate(false)
            }
        }
    }

    /**
     * Types 1 to 3 force a fresh module when the cached provider is not the matching class. A
     * missing entry is null, and `null !is X` is true, so an uncached id is also created. Other
     * types are only logged.
     */
    fun onConfigChecked(configType: Int, configId: String, version: Int) {
        "onConfigChecked: NetWork configType:$configType, configId:$configId, version:$version".logDebug("ConfigState")
        when (configType) {
            1 -> {
                if (moduleCache[configId] !is ConfigType1Provider) {
                    getModule(configId, 1, true)
                }
            }

            2 -> {
                if (moduleCache[configId] !is ConfigType2Provider) {
                    getModule(configId, 2, true)
                }
            }

            3 -> {
                if (moduleCache[configId] !is ConfigType3Provider) {
                    getModule(configId, 3, true)
                }
            }

            else -> {
                "NewWork excation configType：$configType,configId:$configId,version:$version".logDebug("ConfigCheck")
            }
        }
    }

    fun <H> getParamHandler(
        method: Method,
        index: Int,
        type: Type,
        annotations: Array<Annotation>,
        annotation: Annotation
    ): ParamHandler<H> =
        serviceManager.paramHandler(method, index, type, annotations, annotation)

    /**
     * Does nothing until `mStarted` is set, and passes the current network state to the config
     * source.
     */
    fun updateConfigState(configId: String) {
        if (!mStarted.get()) return
        dataSourceManager.updateConfigState(
            context,
            configId,
            isNetworkConnected()
        )
    }

    /**
     * Forwards to the registered `StatisticHandler` with a fixed numeric argument, and does
     * nothing if none is registered.
     */
    override fun reportStatistic(context: Context, categoryId: String, eventId: String, map: Map<String, String>) {
        getService(StatisticHandler::class.java)
            ?.report(context, 20246, categoryId, eventId, map)
    }

    /**
     * Does nothing if no `ErrorReporter` was registered, which happens when the builder had none.
     */
    override fun reportError(msg: String, throwable: Throwable) {
        getService(ErrorReporter::class.java)?.reportError(msg, throwable)
    }

    val productVersion: Pair<String, Int> get() = Pair(productId, localStore.version)

    fun <T> registerService(clazz: Class<T>, _module: T) {
        serviceRegistry.register(clazz, _module)
    }

    fun getParamsRegion(): String = params.region()

    /**
     * Adds the parser to the service manager.
     */
    fun registerAnnotationParser(annotationParser: ParamAnnotationFactory) {
        serviceManager.addAnnotationParser(annotationParser)
    }

    /**
     * Null and the default filter are ignored, so only a custom filter is installed for the given
     * classes.
     */
    fun addInterceptor(exceptionHandler: ExceptionFilter?, vararg clazz: Class<*>) {
        if (exceptionHandler == null || exceptionHandler == ExceptionFilter.defaultFilter()
        ) {
            return
        }
        serviceManager.setExceptionFilter(
            exceptionHandler, env, logger, *clazz
        )
    }


    /**
     * 处理延迟的版本检测消息
     */
    class MessageHandler(private val configCtrl: CloudConfigCtrl) : Handler.Callback {
        /**
         * Runs on the delay thread. Code 1 carries the key list that `requestUpdate` stored in
         * `obj`. Returning true marks every message as handled.
         */
        @Suppress("UNCHECKED_CAST")
        override fun handleMessage(msg: Message): Boolean {
            if (msg.what == 1) {
                configCtrl.fetchUpdate(msg.obj as List<String>)
            }
            return true
        }
    }

    /**
     * Order matters because `getCallAdapter` takes the first match. Duplicates are ignored, too
     * large an index appends and a negative one is clamped to 0. Example: with two factories,
     * index 5 appends and index -3 inserts at the front.
     */
    fun addCallAdapterFactory(index: Int, entityAdapterFactory: CallAdapter.Factory) {

        if (entityAdaptFactories.contains(entityAdapterFactory)) {
            return
        }
        if (index >= entityAdaptFactories.size) {
            entityAdaptFactories.add(entityAdapterFactory)
            return
        }
        entityAdaptFactories.add(
            Math.max(0, index),
            entityAdapterFactory
        )
    }

    /**
     * The source joins the list handed to the config source in `init` and returns this controller
     * for chaining.
     */
    fun addSource(iSource: ConfigFile): CloudConfigCtrl {
        convertFactories.add(iSource)
        return this
    }

    /**
     * Non-forced, so the 120-second window applies.
     */
    fun checkUpdate(): Boolean {

        return checkUpdateIfDue(false)
    }

    /**
     * @param force CheckUpdate形式，决定是否间隔120秒响应请求
     */
    fun checkUpdateIfDue(force: Boolean): Boolean {
        // The network check comes first, so offline calls return false without logging the
        // interval warning.
        return if (isNetworkConnected() && isIntervalElapsed(force)) {
            requestUpdate(force)
        } else {
            false
        }
    }

    /**
     * An empty config id skips registering the config and only logs an error, but a service is
     * still created and returned.
     */
    fun <T> create(service: Class<T>, configId: String, configType: Int): T {
        if (configId.isNotEmpty()) {
            serviceManager.registerConfig(service, configId, configType)
        } else {
            logger.error(
                "Create",
                "create方法中配置项config_code 参数没有设置，请检查设置..."
            )
        }
        return serviceManager.createService(service, configId, configType)
    }

    fun isDebug(): Boolean {
        return env.isDebug()
    }

    /**
     * Clears the caches and the config source, and quits the delay thread's looper so it can end.
     * The receiver field is nulled after unregistering because a second `unregisterReceiver` on
     * the same receiver would throw.
     */
    fun destroy() {
        moduleCache.clear()
        serviceManager.clear()
        dataSourceManager.destroy()
        // The delay thread, if one was started, ends with the controller.
        mHandler?.looper?.quitSafely()
        mHandler = null
        val receiver = networkReceiver
        if (receiver != null) {
            context.unregisterReceiver(
                receiver
            )
            networkReceiver = null
        }
    }


    /**
     * 连接云配置系统的构建控制器
     */
    class ConfigBuilder {

        /**
         * The default filter counts as "no filter" in both `addInterceptor` and
         * `verifyCachedInstance`.
         */
        private var exceptionFilter: ExceptionFilter = ExceptionFilter.defaultFilter()
        private var statisticHandler: StatisticHandler? = null
        private var exceptionHandler: ErrorReporter? = null
        private var testEnv = Env.RELEASE
        private var region = Region.CN
        private var strictMode = false
        private var appKey = ""
        private var logLevel: LogLevel = LogLevel.LEVEL_ERROR
        private var logHook: Logger.LogHook? = null
        private var paramsB: ConfigParams =
            ConfigParams()
        private var classes: Array<out Class<*>>? = null
        private var hosts: Array<out String>? = null
        private var areaHost: AreaHost? = null
        private var productId = ""
        private var channel = ""
        private var networkCallbackB: NetworkCallback? = NetworkCallback.defaultCallback()
        private var fireUntilFetched = false
        private var listenNetwork = false
        /**
         * Passed to the controller as its `interval` argument.
         */
        private var maxRetry: Int = 100
        private var useCached = false
        private var dataProviderFactory: DataProvider.Factory<*> = DataProvider.defaultFactory()
        private var entityConverterFactoryB: Converter.EntityConverterFactory =
            EntityConverter.entityFactory()
        /**
         * Seeded with the observable adapter, and handed to the controller as the same list
         * object.
         */
        private var adapterFactories: MutableList<CallAdapter.Factory> =
            CopyOnWriteArrayList<CallAdapter.Factory>().apply { add(ObservableAdapter.create()) }
        private var converterFactoriesB: MutableList<ConfigFile> = CopyOnWriteArrayList()
        private var httpClient: HttpClient = HttpClient.defaultClient()
        private var retryPolicy: RetryPolicy? = null




        /**
         * A debug environment also raises logging to verbose; calling `setLogLevel` later
         * overrides that.
         */
        fun setEnv(env: Env): ConfigBuilder {
            this.testEnv = env
            if (env.isDebug()) {
                setLogLevel(LogLevel.LEVEL_VERBOSE)
            }
            return this
        }

        fun setAreaHost(areaHost: AreaHost): ConfigBuilder {
            this.areaHost = areaHost
            return this
        }


        /**
         * The class list is replaced even when `filter` is null; in that case the current filter
         * stays.
         */
        fun setExceptionFilter(
            filter: ExceptionFilter?,
            vararg clazz: Class<*>
        ): ConfigBuilder {
            this.classes = clazz
            if (filter != null) {
                this.exceptionFilter = filter
            }
            return this
        }

        fun setStrictMode(mode: Boolean): ConfigBuilder {
            this.strictMode = mode
            return this
        }

        /**
         * @param localConfigs assets 中本地配置文件的路径
         */
        fun setLocalConfigs(vararg localConfigs: String): ConfigBuilder {
            // At build, each path becomes a `ConfigFile` that reads the asset file.
            this.hosts = localConfigs
            return this
        }

        fun setLogHook(hook: Logger.LogHook): ConfigBuilder {
            this.logHook = hook
            return this
        }


        fun setLogLevel(logLevel: LogLevel): ConfigBuilder {
            this.logLevel = logLevel
            return this
        }

        fun setNetworkCallback(networkCallback: NetworkCallback): ConfigBuilder {
            networkCallbackB = networkCallback
            return this
        }

        /**
         * @param productId 产品 id
         */
        fun setProductId(productId: String): ConfigBuilder {
            this.productId = productId
            return this
        }

        fun setParams(params: ConfigParams): ConfigBuilder {
            paramsB = params
            return this
        }

        /**
         * 本地已有配置时初始化不再请求更新
         */
        fun useCachedConfig(): ConfigBuilder {
            this.useCached = true
            return this
        }

        fun setHttpClient(client: HttpClient): ConfigBuilder {
            this.httpClient = client
            return this
        }

        fun setRetryPolicy(mIRetryPolicy: RetryPolicy): ConfigBuilder {
            this.retryPolicy = mIRetryPolicy
            return this
        }

        /**
         * Synchronized on this builder only. The product id must be non-blank, and a live cached
         * controller with the same key is returned instead of a new one.
         */
        @Synchronized
        fun build(context: Context): CloudConfigCtrl {

            if (productId.isBlank()) {
                throw IllegalArgumentException("ensure you have set correct product id before use configs!")
            }
            //根据productId验证缓存
            val cacheKey = paramsB.cacheKey(productId)
            // Settings of this builder are only compared and logged on reuse. The log hook, a
            // custom exception filter and the service classes are still applied.
            instances.get(cacheKey)?.get()?.apply {
                //缓存不为空
                verifyCachedInstance(this)
                return this
            }

            // An explicit area host wins. Otherwise a debug environment uses its own host, and any
            // other environment uses the region's host.
            if (areaHost == null) {
                areaHost = if (testEnv.isDebug()) {
                    DefaultAreaHost(testEnv.host())
                } else {
                    region.areaHost()
                }
            }

            // 将本地配置文件加入数据源列表
            hosts?.forEach { path ->
                converterFactoriesB.add(object : ConfigFile {
                    // Every read reopens the asset and loads the whole file into memory.
                    override fun read(): ByteArray {
                        val stream = context.applicationContext.assets.open(path)
                        val bytes = stream.readBytes()
                        stream.close()
                        return bytes
                    }
                })
            }
            val logger = Logger(
                logLevel,
                "NearX.CloudConfig($productId)"
            )

            logHook?.let(logger::setHook)
            //全局均有LogUtil用于输出日志
            LogUtil.install(logger)
            // The application context is preferred so the controller does not hold the caller's
            // context, which the cache could keep alive.
            val app = Platform.appContext(context)
            val application = app ?: context
            // No classes gives an empty list, so the controller always gets a non-null list.
            val clz: MutableList<out Class<*>>? = classes?.toMutableList()
            val serviceArray = if (clz != null) {
                clz
            } else {
                CopyOnWriteArrayList()
            }
            //解析当前落地参数，如渠道信息，渠道号
            val devParams = buildParams(paramsB, context)
            // `maxRetry` goes to `interval` and `strictMode` to `checkOnInit`, by position.
            val cl = CloudConfigCtrl(
                application, testEnv, logger, maxRetry,
                dataProviderFactory,
                entityConverterFactoryB, adapterFactories,
                converterFactoriesB, serviceArray,
                productId,
                channel,
                devParams,
                fireUntilFetched,
                listenNetwork,
                appKey,
                useCached,
                strictMode
            )
            //注册统计服务信息
            cl.registerService(
                StatisticHandler::class.java, statisticHandler
                    ?: StatisticReporterImpl(context.applicationContext, logger)
            )
            // The error reporter is registered only when set, so `reportError` does nothing
            // without one.
            if (exceptionHandler != null) {
                //存在异常处理调用上报服务
                cl.registerService(ErrorReporter::class.java, exceptionHandler!!)
            }

            cl.registerService(
                HttpClient::class.java, httpClient
            )
            cl.registerService(
                AreaHost::class.java,
                areaHost!!
            )
            cl.registerService(
                RetryPolicy::class.java,
                retryPolicy ?: DefaultRetryPolicy()
            )
            cl.registerService(
                NetworkCallback::class.java,
                networkCallbackB!!
            )
            // The interceptor is added only when classes were given; `addInterceptor` also ignores
            // the default filter.
            if (classes != null && classes!!.isNotEmpty()) {
                cl.addInterceptor(exceptionFilter, *classes!!)
            }

            // `init` may still be running on another thread when the controller is cached and
            // returned.
            cl.initOnThread()
            instances.put(cacheKey, WeakReference(cl))

            return cl
        }


        /**
         * Example: appVersion " 1.2.a " becomes "1.2.A", and hotFix 123456 becomes 3456 by `%
         * 10_000`. An empty `appKey` falls back to the device key, or to "" when that is null.
         */
        private fun buildParams(params: ConfigParams, context: Context): MatchConditions {
            val deviceParams = DeviceParams(context)
            return MatchConditions(
                apiKey = appKey.ifEmpty { DeviceUtil.getKey(context) ?: "" },
                appVersion = params.appVersion.trim().uppercase(Locale.getDefault()),
                countryCode = deviceParams.countryCode,
                buildVersion = deviceParams.buildVersion,
                channel = params.channel,
                model = params.model,
                subChannel = deviceParams.subChannel,
                hotFix = params.hotFix % 10_000,
                extraParams = params.extraParams.toMap()
            )
        }

        /**
         * Mismatches between this builder and the cached controller are only logged and do not
         * change that controller. The log hook, a custom filter and the service classes are then
         * applied to it.
         */
        private fun verifyCachedInstance(ctrl: CloudConfigCtrl) {
            if (testEnv.ordinal != ctrl.env.ordinal) {
                ctrl.logCloudConfigTag("you have set different apiEnv with same cloudInstance[$productId], " +
                        "current env is ${ctrl.env}")
            }
            if (httpClient != ctrl.getService(HttpClient::class.java)) {
                ctrl.logCloudConfigTag("you have reset httpClient with cloudInstance[$productId]")
            }
            if (exceptionHandler != null
                && exceptionHandler != ctrl.getService(ErrorReporter::class.java)) {
                ctrl.logCloudConfigTag("you have reset ExceptionHandler with cloudInstance[$productId]")
            }

            if (statisticHandler != null
                && statisticHandler != ctrl.getService(StatisticHandler::class.java)) {
                ctrl.logCloudConfigTag("you have reset StatisticHandler with cloudInstance[$productId]")
            }

            if (retryPolicy != null
                && retryPolicy != ctrl.getService(RetryPolicy::class.java)) {
                ctrl.logCloudConfigTag("you have reset IRetryPolicy with cloudInstance[$productId]")
            }

            if (networkCallbackB != null
                && networkCallbackB != ctrl.getService(NetworkCallback::class.java)) {
                ctrl.logCloudConfigTag("you have reset INetworkCallback with cloudInstance[$productId]")
            }



            if (dataProviderFactory != ctrl.dataProviderFactory) {
                ctrl.logCloudConfigTag("you have set different dataProviderFactory " +
                        "with same cloudInstance[$productId]..")
            }

            if (entityConverterFactoryB != ctrl.entityConverterFactory) {
                ctrl.logCloudConfigTag("you have set different entityConverterFactory " +
                        "with same cloudInstance[$productId]..")
            }
            if (adapterFactories != ctrl.entityAdaptFactories) {
                ctrl.logCloudConfigTag("you have set different entityAdaptFactories " +
                        "with same cloudInstance[$productId]..")
            }

            logHook?.let(ctrl.getLogger()::setHook)

            if (exceptionFilter != ExceptionFilter.defaultFilter() && classes?.isNotEmpty() == true) {
                ctrl.addInterceptor(exceptionFilter, *classes!!)
            }
            ctrl.registerServices(classes)
            ctrl.getLogger().info("CloudConfig", "use cached cloudConfig Instance...")
        }
    }

}
