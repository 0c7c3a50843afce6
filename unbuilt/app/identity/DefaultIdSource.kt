/*
 * Supplies local and client IDs from CommonUtil.clientIdUtils, falling back to empty strings, and
 * builds the public StdId through OuidHelper. getStdId only reads the cached field, while
 * resolveStdId runs the synchronized initializer when it is null; the initializer re-checks the
 * field, so concurrent first callers build it once. Initialization wraps the OuidHelper queries
 * between initialize and release calls and logs how long the work took.
 */
package app.identity

import android.content.Context
import android.os.SystemClock
import app.track.CommonUtil
import app.track.LogContext
import app.track.model.StdId
import ouid.OuidHelper

class DefaultIdSource (
    private val context: Context
) : IdSource {
    private val tag = "DefaultApkBuildInfo"
    private var stdId: StdId? = null

    /**
     * 初始化公有ID，多线程同步初始化
     */
    @Synchronized
    private fun initStdId() {
        if (stdId != null) {
            LogContext.logger().debug(
                tag = tag,
                msg = "StdIDSDK buildStdId but stdId is not null",
            )
            return
        }
        val startTime = SystemClock.elapsedRealtime()
        OuidHelper.initialize(context)

        if (OuidHelper.isSupported()) {
            val oui = OuidHelper.getOui(context)
            // When the OUID status check is false, ouid becomes an empty string and the status is
            // logged.
            val ouid = if (OuidHelper.getOuidStatus(context)) OuidHelper.getOuid(context) else "".also {
                LogContext.logger().debug(
                    tag = tag,
                    msg = "getOUIDStatus is [${OuidHelper.getOuidStatus(context)}]",
                )
            }

            stdId = StdId(oui, ouid)
            if (AppContext.isDebug()) {
                LogContext.logger().debug(
                    tag = tag,
                    msg = "stdId=[$stdId]",
                )
            }
        } else {
            // An unsupported device leaves stdId null, so each later resolveStdId call retries
            // initialization.
            LogContext.logger().warn(
                tag = tag,
                msg = "StdIDSDK isSupported[${OuidHelper.isSupported()}]",
            )
        }
        OuidHelper.release(context)

        val endTime = SystemClock.elapsedRealtime()
        LogContext.logger().debug(
            tag = tag,
            msg = "StdIDSDK get time=[${endTime - startTime}]",
        )
    }

    override fun getLocalId(): String {
        // localId is read from the built ID map, and a missing helper, map or key yields an empty
        // string.
        return CommonUtil.clientIdUtils?.buildIdMap(context)?.let {
            it["localId"] as String?
        } ?: ""
    }

    override fun getClientId(): String {
        return CommonUtil.clientIdUtils?.getClientId(context) ?: ""
    }

    override fun getStdId(): StdId? {
        return stdId
    }

    override fun resolveStdId(): StdId?{

        return stdId ?: {
            initStdId()
            stdId
        }()
    }
}
