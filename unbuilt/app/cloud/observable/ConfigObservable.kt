/*
 * Turns state codes from one config code's data source into emissions on a subject and reruns the
 * base query on each emission. queryEntities registers this instance with the data source and
 * returns the subject, mapped through queryInternal on the IO scheduler. The data source calls
 * invoke with state codes, and onStateChanged decides whether to emit. The fired flag, set on each
 * emission, stops later loaded or failed codes from emitting again, while loading codes and
 * changed states always emit.
 */
package app.cloud.observable

import app.cloudconfig.CloudConfigCtrl
import app.config.ConfigStatus
import app.config.QueryParams
import java.util.concurrent.atomic.AtomicBoolean
import logging.CloudLog
import reactive.ErrorObserver
import reactive.Observable
import reactive.OnSubscribe
import reactive.Scheduler

class ConfigObservable<T>(private val cloudConfig: CloudConfigCtrl, configCode: String) :
    BaseObservable<T>(cloudConfig, configCode), (Any) -> Unit, ErrorObserver {

    private val fired = AtomicBoolean(false)

    private val state = cloudConfig.getDataSource(configCode)

    private fun fireEvent(message: String) {
        subject.emit(configCode)
        fired.set(true)
        CloudLog.info(cloudConfig.logger, tag, message)
    }

    override fun <R> queryEntities(queryParams: QueryParams, adapter: ResultAdapter): R {
        // Registering lets state codes reach onStateChanged through invoke; the subject's trailing
        // block removes this registration again.
        state.register(this)
        return subject
            .subscribeOn(Scheduler.ioScheduler)
            .map {
                // A null query result is reported through onError on the subject, and the mapped
                // value becomes null.
                queryInternal<Any?>(queryParams, adapter) ?: run {
                    onError(IllegalStateException("未匹配到符合条件的数据"))
                    null
                }
            } as R
    }

    override fun invoke(value: Any) {
        return onStateChanged(value as Int)
    }

    fun onStateChanged(stateCode: Int) {
        if (ConfigStatus.isLoading(stateCode) || state.hasChanged(stateCode)) {
            return fireEvent(
                "onConfigChanged, fireEvent with state: " +
                        state.describe() + "..."
            )
        }
        // Example: while started and not yet fired, a loaded code with isFireUntilFetched false
        // passes this check and emits below. A repeat loaded code for which hasChanged is false
        // then stops here, because fired is now true.
        if (!cloudConfig.isStarted || fired.get()) {
            return CloudLog.info(
                cloudConfig.logger, tag, "onConfigStateChanged,  needn't fireEvent, state: " +
                        state.describe()
            )
        }
        if (ConfigStatus.isLoaded(stateCode) && !cloudConfig.isFireUntilFetched()) {
            return fireEvent(
                "onConfigLoaded, fireEvent for first time, state: " +
                        state.describe()
            )
        }
        // A failure emits even when fire-until-fetched is on, and describes the state with
        // describe(true). A loaded code with fire-until-fetched on falls through to the log below.
        return if (ConfigStatus.isFailed(stateCode)) {
            fireEvent("onConfigFailed, fireEvent for first time, state: " + state.describe(true))
        } else {
            CloudLog.info(
                cloudConfig.logger, tag, "onConfigStateChanged,  need not fireEvent, state: " +
                        state.describe()
            )
        }
    }

    override fun onError(e: Throwable) {
        subject.notifyError(e)
    }

    private val subject = Observable.create<String>(object : OnSubscribe<String> {
        override fun subscribe(subscriber: (String) -> Unit) {
            // Subscribing emits at once from the current state. Once started, only a loaded or
            // failed state emits. Before start, a loading or failed state emits, and any other
            // state only logs the wait.
            val stateCode = state.state
            if (cloudConfig.isStarted) {
                if (ConfigStatus.isLoaded(stateCode) ||
                    ConfigStatus.isFailed(stateCode)
                ) {
                    fireEvent("onConfigSubscribed, fireEvent user localResult " + state.describe())
                    return
                }
                return
            }
            if (ConfigStatus.isLoading(stateCode) || ConfigStatus.isFailed(stateCode)) {
                fireEvent("onConfigSubscribed, fireEvent with netResult $stateCode")
            } else {
                CloudLog.info(cloudConfig.logger, "Observable[$configCode]", "onConfigSubscribed, wait for Init ...")
            }
        }
    }) {
        state.unregister(this@ConfigObservable)
        CloudLog.info(
            cloudConfig.logger,
            tag,
            "onDisposed, unregister current observable ... "
        )
    }


}
