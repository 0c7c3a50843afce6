/*
 * Manages one business's remote config product. The constructor derives a product id from the
 * business id and test flag, and four keys built from the business id name the app config,
 * flexible config, ban list and event rules. The base class lazily builds its controller from
 * serviceMapper() and entityClasses(). Each subscribe method reads one key from that controller
 * and keeps the Subscription in its own field, and release() shuts the controller down and then
 * cancels all four.
 */
package app.remoteconfig.control

import com.oplus.nearx.track.internal.remoteconfig.cloudconfig.entity.AppConfigEntity
import com.oplus.nearx.track.internal.remoteconfig.cloudconfig.entity.AppConfigFlexibleEntity
import com.oplus.nearx.track.internal.remoteconfig.cloudconfig.entity.EventBlackEntity
import com.oplus.nearx.track.internal.remoteconfig.cloudconfig.entity.EventRuleEntity
import reactive.Scheduler
import reactive.Subscription
import service.ServiceMapper
import track.LogHelper

/**
 * With businessId 42, isTest = true gives product id "compass_42_test" and autoUpdate false, while
 * isTest = false gives "compass_42" and autoUpdate true, which the base class passes to
 * setStrictMode.
 */
class AppConfigControl(private val businessId: Long, isTest: Boolean) : BaseControl(businessId, if (isTest) String.format("compass_%s_test", businessId) else String.format("compass_%s", businessId), !isTest) {

    /**
     * With businessId 42 this is "BUSINESS_42_CONFIG". The mapper and the subscribe methods share
     * these keys, so both must use the same ones.
     */
    private val appConfigKey = String.format("BUSINESS_%s_CONFIG", businessId)
    private val appFlexibleKey = String.format("BUSINESS_%s_CONFIG_FLEXIBLE", businessId)
    private val blackListKey = String.format("BUSINESS_%s_BanList_V3", businessId)
    private val eventRuleKey = String.format("BUSINESS_%s_EventRule_V3", businessId)
    private var appConfigSubscription: Subscription? = null
    private var appFlexibleSubscription: Subscription? = null
    private var blackListSubscription: Subscription? = null
    private var eventRuleSubscription: Subscription? = null

    override fun serviceMapper(): ServiceMapper {
        return object : ServiceMapper {
            override fun configInfo(service: Class<*>): Pair<String, Int> {
                // Each registered entity class is paired with its own key at version 1.
                return  when (service) {
                    EventRuleEntity::class.java -> Pair(eventRuleKey, 1)
                    AppConfigEntity::class.java -> Pair(appConfigKey, 1)
                    AppConfigFlexibleEntity::class.java -> Pair(appFlexibleKey, 1)
                    EventBlackEntity::class.java -> Pair(blackListKey, 1)
                    else -> Pair("", 1)
                }

            }
        }
    }

    override fun entityClasses(): List<Class<*>> {
        return listOf(EventRuleEntity::class.java,
            AppConfigEntity::class.java,
            AppConfigFlexibleEntity::class.java,
            EventBlackEntity::class.java)
    }

    override fun release() {
        super.release()
        // An exception from any unsubscribe is swallowed here, but it skips the statements after
        // it in this block.
        runCatching {
            appConfigSubscription?.unsubscribe()
            appFlexibleSubscription?.unsubscribe()
            blackListSubscription?.unsubscribe()
            eventRuleSubscription?.unsubscribe()
            appConfigSubscription = null
            appFlexibleSubscription = null
            blackListSubscription = null
            eventRuleSubscription = null
        }
    }

    /**
     * 订阅
     */
    fun subscribeAppConfig(subscriber: (AppConfigEntity) -> Unit) {
        // A default-constructed AppConfigEntity is the fallback, and the subscriber is called on
        // Scheduler.ioScheduler. Errors are only logged and never reach the subscriber.
        appConfigSubscription = control.getConfigByCode(appConfigKey).withDefault(AppConfigEntity())
            .toEntity(AppConfigEntity::class.java).observeOn(Scheduler.ioScheduler).subscribe(subscriber) {
                LogHelper.getLogger().d("AppConfigControl", "appConfig subscribe error: ${it.message}")
            }
    }

    fun subscribeAppFlexibleConfig(subscriber: (AppConfigFlexibleEntity) -> Unit) {
        appFlexibleSubscription = control.getConfigByCode(appFlexibleKey).withDefault(AppConfigFlexibleEntity())
            .toEntity(AppConfigFlexibleEntity::class.java).observeOn(Scheduler.ioScheduler).subscribe(subscriber) {
                LogHelper.getLogger().d("AppConfigControl", "appFlexibleConfig subscribe error: ${it.message}")
            }
    }

    fun subscribeBlackList(subscriber: (List<EventBlackEntity>) -> Unit) {
        // List configs use an empty list as the fallback and toEntityList, so the subscriber
        // receives every ban-list entry at once.
        blackListSubscription = control.getConfigByCode(blackListKey).withDefault(emptyList())
            .toEntityList(EventBlackEntity::class.java).observeOn(Scheduler.ioScheduler).subscribe(subscriber) {
                LogHelper.getLogger().d("AppConfigControl", "blackEntity subscribe error: ${it.message}")
            }
    }

    fun subscribeEventRules(subscriber: (List<EventRuleEntity>) -> Unit) {
        eventRuleSubscription = control.getConfigByCode(eventRuleKey).withDefault(emptyList())
            .toEntityList(EventRuleEntity::class.java).observeOn(Scheduler.ioScheduler).subscribe(subscriber) {
                LogHelper.getLogger().d("AppConfigControl", "eventRuleEntity subscribe error: ${it.message}")
            }
    }

    companion object {
    }
}
