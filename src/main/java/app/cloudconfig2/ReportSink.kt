/*
 * Declares reporting callbacks: start and stop keyed by name, per-event records keyed by app id,
 * event id and SDK id, and whole lists of SDKs or config items.
 */
package app.cloudconfig2

import app.config.ConfigData

internal interface ReportSink {

    fun onStart(name: String)

    fun onStop(name: String)

    fun recordEvent(appId: Int, eventId: String, sdkId: Int)

    fun recordList(sdk: List<String>)

    fun recordDetail(appId: Int, eventId: String, sdkId: Int, value: String?)

    fun recordCount(appId: Int, eventId: String, sdkId: Int)

    fun recordConfigItems(config: List<ConfigData>)

    /**
     * Unlike recordConfigItems, this takes a nullable mutable list.
     */
    fun recordConfigErrors(config: MutableList<ConfigData>?)

    fun recordFailure(appId: Int, eventId: String, sdkId: Int, value: Throwable?)
}
