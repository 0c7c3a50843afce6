/*
 * Provides the same storage operations by calling the TrackProvider content provider with a method
 * name and a Bundle. Configs and ids are sent as the toString() of the result of AppConfig.b or
 * AppIds.b. A stored config comes back as a string passed to AppConfig.a, and ids come back as a
 * long array. Every call is wrapped in runCatching, so a failure is logged instead of thrown, and
 * a query that fails returns null.
 */
package app.storage

import android.content.Context
import app.provider.TrackProvider
import app.track.logger
import com.oplus.nearx.track.internal.storage.db.common.entity.AppConfig
import com.oplus.nearx.track.internal.storage.db.common.entity.AppIds
import android.os.Bundle
import app.util.getLongArraySafely
import app.util.getStringSafely

class RemoteAppDao(private val context: Context) : AppDao {
    companion object

    override fun saveAppIds(appIds: AppIds) {
        runCatching {
            val bundle = Bundle()
            bundle.putString("appIds", AppIds.b(appIds).toString())
            context.contentResolver.call(TrackProvider.contentUri, "saveAppIds", null, bundle)
        }.onFailure {
            logger.e("TrackCommonDaoRemoteProxy", "saveAppIds: error=${it}")
        }
    }

    override fun queryAppIds(): Array<Long>? {
        return runCatching {
            val result = context.contentResolver.call(TrackProvider.contentUri, "queryAppIds", null, null)
            // The result is null when the provider returns no Bundle or no array under
            // appIdsArray.
            result?.getLongArraySafely("appIdsArray")?.toTypedArray()
        }.getOrElse {
            logger.e("TrackCommonDaoRemoteProxy", "queryAppIds: error=$it")
            null
        }
    }

    override fun saveAppConfig(appConfig: AppConfig) {

        runCatching {
            val bundle = Bundle()
            bundle.putString("appConfig", AppConfig.b(appConfig).toString())
            context.contentResolver.call(TrackProvider.contentUri, "saveAppConfig", null, bundle)
        }.onFailure {
            logger.e("TrackCommonDaoRemoteProxy", "saveAppConfig: error=${it}")
        }
    }

    override fun saveCustomHead(appConfig: AppConfig) {
        runCatching {
            val bundle = Bundle()
            // The Bundle is the same one saveAppConfig sends, so only the method name decides
            // which columns the provider changes.
            bundle.putString("appConfig", AppConfig.b(appConfig).toString())
            context.contentResolver.call(TrackProvider.contentUri, "saveCustomHead", null, bundle)
        }.onFailure {
            logger.e("TrackCommonDaoRemoteProxy", "saveCustomHead: error=${it}")
        }
    }

    override fun queryAppConfig(appId: Long): AppConfig? {
        return runCatching {
            val bundle = Bundle()
            bundle.putLong("appId", appId)
            val result = context.contentResolver.call(TrackProvider.contentUri, "queryAppConfig", null, bundle)
            // AppConfig.a is called only when a string is found under appConfig; otherwise the
            // result is null.
            result?.getStringSafely("appConfig")?.let { AppConfig.a(it) }
        }.getOrElse {
            logger.e("TrackCommonDaoRemoteProxy", "queryAppConfig: error=${it}")
            null
        }
    }
}
