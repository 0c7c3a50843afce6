/*
 * Reports whether file-based encryption is on by comparing the ro.crypto.type property with
 * "file", and uses that to choose a device-protected storage context. It also hands out the
 * ClientIdUtils object, or null if that dependency cannot be loaded.
 */
package app.track

import android.content.Context
import android.os.Build
import com.heytap.baselib.utils.ClientIdUtils

internal object CommonUtil {
    private val TAG = "CommonUtil"

    // fbe properties
    private const val CRYPTO_PROP = "ro.crypto.type"
    private const val FBE_TYPE = "file"

    fun isFbeEnabled(): Boolean {
        return FBE_TYPE == SystemPropertyUtil.get(CRYPTO_PROP)
    }

    fun getProtectedContext(context: Context): Context {
        var thisContext: Context = context
        val currentBuildVersion = Build.VERSION.SDK_INT

        LogHelper.getLogger().debug(TAG,
                "currentBuildVersion is " + currentBuildVersion + ", isFBEVersion:" + isFbeEnabled())

        // Device-protected storage contexts exist only from API 24, so older or unencrypted
        // devices keep the given context.
        if (currentBuildVersion >= Build.VERSION_CODES.N && isFbeEnabled()) {
            thisContext = context.createDeviceProtectedStorageContext()
        }
        return thisContext
    }

    fun getClientIdUtils(): ClientIdUtils? {
        var clientIdUtils: ClientIdUtils? = null
        // A missing class surfaces as an Error rather than an Exception, hence Throwable is
        // caught.
        try {
            clientIdUtils = ClientIdUtils
        } catch (t: Throwable) {
            LogHelper.getLogger().debug("TrackRecord",
                    "No dependency on ClientId SDK")
        }
        return clientIdUtils
    }
}
