/*
 * Provides the shared setup and update logic for remote config products. Subclasses supply a
 * ServiceMapper and entity classes, and the first use of control builds a CloudConfigCtrl from
 * them plus the environment, request params, matching bundled assets, retry policy and network
 * gate. checkUpdate() asks that controller for new config at most once per 30 seconds, and
 * updateVersion() forwards a pushed version only for this product.
 */
package app.remoteconfig.control

import android.content.Context
import com.heytap.nearx.cloudconfig.AreaHost
import app.cloudconfig.CloudConfigCtrl
import com.heytap.nearx.cloudconfig.Env
import com.oplus.nearx.track.internal.remoteconfig.RemoteConfigHttpClient
import com.oplus.nearx.track.internal.remoteconfig.RemoteConfigLogHook
import config.BuildType
import core.AppContext
import log.LogLevel
import network.EnabledChecker
import request.RequestParams
import retry.RetryPolicy
import service.ServiceMapper
import track.DeviceInfo
import track.LogHelper
import java.io.File
import kotlin.math.abs

abstract class BaseControl(
        businessId: Long,
        private val productId: String,
        private val autoUpdate: Boolean = false
) {

    abstract fun serviceMapper(): ServiceMapper

    abstract fun entityClasses(): List<Class<*>>

    /**
     * Building on first access, not in the constructor, means subclass fields read by
     * serviceMapper(), such as config keys, are already set. PUBLICATION mode may run the builder
     * on several threads at once but keeps only one result.
     */
    protected val control: CloudConfigCtrl by lazy(LazyThreadSafetyMode.PUBLICATION) {
        return@lazy newCloudConfigCtrl(
                productId = productId,
                params = RemoteConfigHttpClient(businessId),
                serviceMapper = serviceMapper(),
                services = *entityClasses().toTypedArray()
        )
    }

    /**
     * Zero means never checked, so the first checkUpdate() call always passes the interval test.
     */
    private var lastCheckTime: Long = 0

    fun checkUpdate(): Boolean {
        val now = System.currentTimeMillis()
        // If lastCheckTime is 100_000 and now is 125_000, the gap is 25_000, so no request is made
        // and false is returned. abs() also lets a backward clock jump of over 30 seconds trigger
        // a check.
        val isTimeToUpdate = abs(now - lastCheckTime) > 30_000
        LogHelper.getLogger().d("BaseControl", "[$productId] [${javaClass.simpleName}] checkUpdate lastCheckTime=$lastCheckTime, interval =${abs(now - lastCheckTime)}, isTimeToUpdate=$isTimeToUpdate")
        if (isTimeToUpdate) {
            // The time is stored before the request, so a failed check also waits 30 seconds
            // before the next try.
            lastCheckTime = now
            if (control.checkUpdate()) {
                LogHelper.getLogger().d("BaseControl", "[$productId] [${javaClass.simpleName}] checkUpdate productId of [$productId], checkUpdate success!")
                return true
            } else {
                LogHelper.getLogger().d("BaseControl", "[$productId] [${javaClass.simpleName}] checkUpdate productId of [$productId], checkUpdate fail!")
            }
        }
        return false
    }

    fun getRouteInfo(): Pair<String, Int> {
        return control.getProductVersion()
    }

    fun updateVersion(productId: String, version: Int) {
        // Versions for other product ids are ignored, so one update can be offered to every
        // control.
        if (this.productId == productId) {
            control.onNewVersion(version)
        }
    }

    /**
     * Only BuildType.TEST selects Env.TEST. Every other build type uses Env.RELEASE.
     */
    private fun getEnvironment(): Env = when (AppContext.buildType()) {
        BuildType.TEST -> Env.TEST
        else -> Env.RELEASE
    }

    open fun release() {
        control.shutdown()
    }

    private fun loadLocalAssets(context: Context, productId: String): Array<String>? {
        // Lists the track_default asset folder, prefixes each name with the folder path, and keeps
        // paths containing the product id minus a leading "compass_". For "compass_42", that means
        // any path containing "42". The result is null when the listing is null.
        return context.assets.list("track_default")?.asList()
                ?.map { "track_default" + File.separator + it }
                ?.toTypedArray()?.filter {
                    it.contains(productId.removePrefix("compass_"))
                }?.toTypedArray()
    }


    private fun newCloudConfigCtrl(context: Context = AppContext.appContext(), productId: String, params: RemoteConfigHttpClient, serviceMapper: ServiceMapper, vararg services: Class<*>): CloudConfigCtrl {
        val builder = CloudConfigCtrl.ConfigBuilder()
                .setEnv(getEnvironment())
                .setLogLevel(LogLevel.LEVEL_VERBOSE)
                .setLogHook(RemoteConfigLogHook())
                .setProductId(productId)
                .setAreaHost(AreaHost())
                .setServiceClasses(serviceMapper, *services)
                .setParams(RequestParams(
                        areaCode = AppContext.areaCode(),
                        customParams = mapOf("C_OS_VERSION" to (DeviceInfo.osVersion() ?: ""))
                ))
        val localAssets: Array<String>? = loadLocalAssets(context, productId)
        // Local configs are set only when at least one matching asset exists.
        if (!localAssets.isNullOrEmpty()) {
            LogHelper.getLogger().d("BaseControl", "productId of [$productId], localAssets is [${localAssets.contentToString()}]!")
            builder.setLocalConfigs(*localAssets)
        }
        // autoUpdate becomes the strict mode flag, and network use is gated by
        // AppContext.isNetworkEnabled() through ControlEnabledProvider.
        val retryBuilder = builder.setRetryPolicy(RetryPolicy(3, 30L))
                .setNetworkCallback(ControlEnabledProvider())
                .setStrictMode(autoUpdate)
        if (AppContext.fetchOnStart()) {
            retryBuilder.enableFetchOnStart()
        }

        return retryBuilder.setHttpClient(params)
                .build(context)
    }

    internal class ControlEnabledProvider : EnabledChecker {
        override fun isEnabled(): Boolean {
            return AppContext.isNetworkEnabled()
        }
    }

    companion object {
    }
}
