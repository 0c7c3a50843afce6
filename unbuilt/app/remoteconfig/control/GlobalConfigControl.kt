/*
 * Subscribes to a global config product whose product id is fixed for every business id. The
 * business id reaches only the HTTP client, and isTest only selects the config key.
 */
package app.remoteconfig.control

import com.oplus.nearx.track.internal.remoteconfig.cloudconfig.entity.GlobalConfigEntity
import reactive.Scheduler
import reactive.Subscription
import service.ServiceMapper
import track.LogHelper

class GlobalConfigControl(
        businessId: Long,
        isTest: Boolean
) : BaseControl(businessId, "50351") {

    private val configKey = if (isTest) {
        "TrackGlobalConfig3_test"
    } else {
        "TrackGlobalConfig3"
    }

    private var subscription: Subscription? = null

    override fun serviceMapper(): ServiceMapper {
        return object : ServiceMapper {
            override fun configInfo(service: Class<*>): Pair<String, Int> {
                // Every class maps to the same key at version 1. entityClasses() registers only
                // GlobalConfigEntity.
                return Pair(configKey, 1)
            }
        }
    }

    override fun entityClasses(): List<Class<*>> {
        return listOf(GlobalConfigEntity::class.java)
    }

    override fun release() {
        super.release()
        // Unsubscribe failures are swallowed after the controller has been shut down.
        runCatching {
            subscription?.unsubscribe()
            subscription = null
        }
    }

    fun subscribeGlobalConfig(subscriber: (List<GlobalConfigEntity>) -> Unit) {
        // An empty list is the fallback, and parsed entries are delivered on
        // Scheduler.ioScheduler. Errors are only logged and never reach the subscriber.
        subscription = control.getConfigByCode(configKey)
                .withDefault(emptyList()).toEntityList(GlobalConfigEntity::class.java)
                .observeOn(Scheduler.ioScheduler)
                .subscribe(subscriber) {
                    LogHelper.getLogger().d("GlobalConfigControl", "subscribe error: ${it.message}")

                }
    }

    companion object {

    }
}
