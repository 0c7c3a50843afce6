/*
 * Subscribes to a per-business domain list under a fixed domain product id. The key embeds the
 * business id and test flag. Domains come from a DomainService created on the controller, not from
 * a parsed config code, and release() shuts the controller down before cancelling the
 * subscription.
 */
package app.remoteconfig.control

import com.heytap.nearx.cloudconfig.DomainEntity
import com.heytap.nearx.cloudconfig.DomainService
import reactive.Scheduler
import reactive.Subscription
import service.ServiceMapper
import track.LogHelper

class GlobalDomainControl(
        businessId: Long,
        isTest: Boolean
) : BaseControl(businessId, "global-domain_1281") {

    private val domainKey = if (isTest) {
        // With businessId 42 and isTest true, the key is "BUSINESS_42_DOMAIN_TEST".
        String.format("BUSINESS_%s_DOMAIN_TEST", businessId)
    } else {
        String.format("BUSINESS_%s_DOMAIN", businessId)
    }

    private var subscription: Subscription? = null

    override fun serviceMapper(): ServiceMapper {
        return object : ServiceMapper {
            override fun configInfo(service: Class<*>): Pair<String, Int> {
                // Every class maps to domainKey at version 1, matching the pair passed to
                // createService.
                return Pair(domainKey, 1)
            }
        }
    }

    override fun entityClasses(): List<Class<*>> {
        return listOf(DomainEntity::class.java)
    }

    override fun release() {
        super.release()
        runCatching {
            subscription?.unsubscribe()
            subscription = null
        }
    }

    fun subscribeDomains(subscriber: (List<DomainEntity>) -> Unit) {
        // The service is bound to domainKey at version 1. Domain lists arrive on
        // Scheduler.ioScheduler, and errors are only logged.
        subscription = control.createService(DomainService::class.java, domainKey, 1)
                .queryDomains()
                .observeOn(Scheduler.ioScheduler)
                .subscribe(subscriber) {
                    LogHelper.getLogger().d("GlobalDomainControl", "subscribe error: ${it.message}")
                }
    }

    companion object {

    }
}
