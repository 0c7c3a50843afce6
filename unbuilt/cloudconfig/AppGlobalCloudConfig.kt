/*
 * Holds the app-wide cloud configuration: a clamped app config, a flexible config, business and
 * technical domains, and event rule and blacklist lookups keyed by event type and id. Assigning
 * appConfig runs it through clampToLimits first. Assigning the domain list copies each entry into
 * bizDomain or techDomain by its tag. The event maps are replaced whole with fresh maps, never
 * changed in place.
 */
package cloudconfig

import app.cloudconfig.GlobalDomain
import app.track.logger
import com.oplus.nearx.track.internal.remoteconfig.cloudconfig.entity.AppConfigEntity
import com.oplus.nearx.track.internal.remoteconfig.cloudconfig.entity.AppConfigFlexibleEntity
import com.oplus.nearx.track.internal.remoteconfig.cloudconfig.entity.EventBlackEntity
import com.oplus.nearx.track.internal.remoteconfig.cloudconfig.entity.EventRuleEntity
import config.ConfigLimits
import java.util.concurrent.ConcurrentHashMap

@Suppress("JoinDeclarationAndAssignment", "unused")
class AppGlobalCloudConfig {
    /**
     * The setter stores the same entity it receives after changing it in place, so the caller's
     * object ends up clamped too.
     */
    var appConfig = AppConfigEntity()
        set(value) {
            field =
                value.clampToLimits()  // 将配置值修正到 ConfigLimits 的范围内
        }
    var appConfigFlexible = AppConfigFlexibleEntity()
    var bizDomain: String = ""
        private set
    var techDomain: String = ""
        private set
    /**
     * Each BIZ or TECH entry overwrites the matching domain, so with duplicate tags the last one
     * wins. A tag missing from a new list leaves its earlier domain unchanged, and any other tag
     * is only logged.
     */
    private var globalDomainList: List<GlobalDomain> = emptyList()
        set(value) {
            value.forEach {
                when (it.tag) {
                    "BIZ" -> bizDomain = it.domain
                    "TECH" -> techDomain = it.domain
                    else -> logger.e(
                        "AppGlobalCloudConfig",
                        "globalDomain tag not in [BIZ,TECH]"
                    )
                }
            }
            field = value
        }

    var eventRuleMap: Map<String, EventRuleEntity> = emptyMap()
        private set
    var eventBlackMap: Map<String, EventBlackEntity> = emptyMap()
        private set

    /**
     * Each field is lowered to its upper bound, then raised to its lower bound. With limits
     * 10..100, an uploadIntervalCount of 500 becomes 100 and one of 3 becomes 10. hashTimeFrom and
     * hashTimeUntil are each clamped on their own to the same hash time range.
     */
    private fun AppConfigEntity.clampToLimits(): AppConfigEntity {
        val config = ConfigLimits
        this.run {
            if (uploadIntervalCount > config.maxUploadIntervalCount()) {
                uploadIntervalCount = config.maxUploadIntervalCount()
            }
            if (uploadIntervalCount < config.minUploadIntervalCount()) {
                uploadIntervalCount = config.minUploadIntervalCount()
            }
            if (uploadIntervalTime > config.maxUploadIntervalTime()) {
                uploadIntervalTime = config.maxUploadIntervalTime()
            }
            if (uploadIntervalTime < config.minUploadIntervalTime()) {
                uploadIntervalTime = config.minUploadIntervalTime()
            }
            if (hashTimeFrom > config.maxHashTime()) {
                hashTimeFrom = config.maxHashTime()
            }
            if (hashTimeFrom < config.minHashTime()) {
                hashTimeFrom = config.minHashTime()
            }
            if (hashTimeUntil > config.maxHashTime()) {
                hashTimeUntil = config.maxHashTime()
            }
            if (hashTimeUntil < config.minHashTime()) {
                hashTimeUntil = config.minHashTime()
            }
            if (hashUploadIntervalCount > config.maxHashUploadIntervalCount()) {
                hashUploadIntervalCount = config.maxHashUploadIntervalCount()
            }
            if (hashUploadIntervalCount < config.minHashUploadIntervalCount()) {
                hashUploadIntervalCount = config.minHashUploadIntervalCount()
            }
        }

        return this
    }

    fun updateEventBlackMap(blackEventList: List<EventBlackEntity>) {
        // An empty list keeps the current map rather than clearing it. Otherwise entries are keyed
        // as "eventType_eventId", so a later entry with the same pair replaces an earlier one.
        if (blackEventList.isEmpty()) return
        val map =
            ConcurrentHashMap<String, EventBlackEntity>()
        blackEventList.forEach {
            map.put("${it.eventType}_${it.eventId}", it)
        }
        eventBlackMap = map
    }

    fun updateEventRuleMap(eventRuleList: List<EventRuleEntity>) {
        // This follows the same rules as the blacklist update: empty input is ignored, keys are
        // "eventType_eventId", and the last duplicate wins.
        if (eventRuleList.isEmpty()) return
        val map =
            ConcurrentHashMap<String, EventRuleEntity>()
        eventRuleList.forEach {
            map.put("${it.eventType}_${it.eventId}", it)
        }
        eventRuleMap = map
    }

    fun updateGlobalDomains(value: List<GlobalDomain>) {
        globalDomainList = value
    }
}
