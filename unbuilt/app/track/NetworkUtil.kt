/*
 * Reports whether the active network is connected, Wi-Fi or which mobile generation it is, and
 * passes network changes to one ConnectListener. The queries read ConnectivityManager's active
 * network info. getNetworkType maps the network's type and subtype through toGeneration to get a
 * label. registerNetworkListener uses a default-network callback on Android N and later, and a
 * connectivity broadcast receiver before that. It stores whichever it creates in a field, so later
 * calls register nothing.
 */
package app.track

import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.os.Build
import androidx.annotation.RequiresApi

object NetworkUtil {
    interface ConnectListener {
        fun onNetworkChanged()
    }

    /**
     * Only onAvailable reaches the listener; capability changes and lost networks are just logged,
     * and a null listener makes the class log only.
     */
    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    class NetworkChangeCallback(private val listener: ConnectListener?): ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            super.onAvailable(network)
            Logger.info(LogHelper.logContext(), "TrackUpload",
                        "onAvailable is calling, The network status changes, upload data.")
            listener?.onNetworkChanged()
        }

        override fun onCapabilitiesChanged(network: Network,
                                           networkCapabilities: NetworkCapabilities)
        {
            super.onCapabilitiesChanged(network, networkCapabilities)
            Logger.info(LogHelper.logContext(), "TrackUpload",
                        "onCapabilitiesChanged is calling.")
        }

        override fun onLost(network: Network) {
            super.onLost(network)
            Logger.info(LogHelper.logContext(), "TrackUpload", "onLost is calling.")
        }
    }

    /**
     * Both fields are checked in registerNetworkListener, so a second call on the same API path
     * keeps the first listener and registers nothing new.
     */
    private var networkCallback: NetworkChangeCallback? = null
    private var broadcastReceiver: ConnectivityChangeReceiver? = null

    /**
     * 判断是否处于网络连接
     */
    @SuppressLint("MissingPermission")
    fun isNetworkConnected(context: Context): Boolean {
        // True only when an active network exists and is both available and connected; a missing
        // manager or network gives false, and any exception is logged and also yields false.
        return try {
            val connectivityManager: ConnectivityManager? =
                context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
            val networkInfo: NetworkInfo? = connectivityManager?.getActiveNetworkInfo()
            (networkInfo?.isAvailable == true && networkInfo?.isConnected == true)
        } catch (ex: Exception) {
            Logger.error(LogHelper.logContext(), "NetworkUtil",
                         "isNetworkConnected exception")
            false
        }
    }

    /**
     * To determine if the context of the network environment is a WiFi network
     *
     * @param context can get application context
     * @return true: the network environment is a WiFi network false: not WiFi network
     */
    fun isWifiNetwork(context: Context?): Boolean {
        // A null context gives false; otherwise only networkTypeOf's code 2 counts as Wi-Fi, so
        // mobile or unknown types give false.
        return if (context == null) {
            Logger.error(LogHelper.logContext(), "NetworkUtil",
                         "isWifiNetwork, context is null, return it.")
            false
        } else 2 == networkTypeOf(context)
    }

    /**
     * getNetworkType
     */
    fun getNetworkType(context: Context): String {
        if (!isNetworkConnected(context)) {
            return "UNKNOWN"
        }
        // Stays null if the lookup throws, which the final mapping treats as 0 and so as UNKNOWN.
        var subType: Int? = null
        try {
            val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val networkInfo = cm.activeNetworkInfo
            val type = networkInfo?.type
            Logger.info(LogHelper.logContext(), "NetworkUtil",
                        "getNetworkType type=[" + networkInfo?.type +
                        "], subtype=[" + networkInfo?.subtype +
                        "], =[" + networkInfo?.subtypeName + "]")
            // Wi-Fi gets the -101 marker so it passes through toGeneration unchanged; mobile
            // passes its subtype, and every other type becomes 0.
            subType = when (type) {
                ConnectivityManager.TYPE_WIFI -> {
                    // -101 marks Wi-Fi
                    -101
                }
                ConnectivityManager.TYPE_MOBILE -> {
                    networkInfo?.subtype ?: 0
                }
                else -> {
                    0
                }
            }
        } catch (ex: Exception) {
            Logger.error(LogHelper.logContext(), "NetworkUtil",
                         "getNetworkType error=[" + LogHelper.describe(ex) + "]")
        }

        // Example: a mobile network with subtype 13 maps to 3 and returns 4G, while Wi-Fi keeps
        // -101 and returns WIFI.
        return when (toGeneration(subType ?: 0)) {
            1 -> "2G"
            2 -> "3G"
            3 -> "4G"
            4 -> "5G"
            -101 -> "WIFI"
            else -> "UNKNOWN"
        }
    }

    /**
     * 获取网络类型
     *
     * @param context 获取网络类型
     * @return 网络类型: 2 Wi-Fi, 1 mobile, 0 unknown
     */
    private fun networkTypeOf(context: Context?): Int {
        // Matches the type name case-insensitively against WIFI and MOBILE; a null context,
        // manager or active network, or any other name, leaves 0.
        var networkType = 0
        if (null != context) {
            val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
            val activeNet = manager?.getActiveNetworkInfo()
            activeNet?.also {
                val callNetType: String? = it.getTypeName()
                if ("WIFI".equals(callNetType, ignoreCase = true)) {
                    networkType = 2
                } else if ("MOBILE".equals(callNetType, ignoreCase = true)) {
                    networkType = 1
                }
            }
        }
        return networkType
    }

    /**
     * 获取网络类型
     *
     * @param networkType 网络类型编码 (mobile subtype, or -101 for Wi-Fi)
     * @return 1 for 2G, 2 for 3G, 3 for 4G, 4 for 5G, -101 for Wi-Fi, 0 otherwise
     */
    private fun toGeneration(networkType: Int): Int {
        // Listed mobile subtype codes are grouped into generations; any code not listed, including
        // 0, returns 0 and ends up as UNKNOWN in getNetworkType.
        return when (networkType) {
            -101 -> -101

            20 -> 4

            1, 2, 4, 7, 11 -> 1

            3, 5, 6, 8, 9, 10, 12, 14, 15 -> 2

            13 -> 3

            else -> 0
        }
    }

    /**
     * registerNetworkListener
     *
     * @param context applicationContext is better
     * @param connectListener listener
     */
    fun registerNetworkListener(context: Context, connectListener: ConnectListener) {
        // From Android N the default-network callback is registered; earlier versions register a
        // receiver for CONNECTIVITY_ACTION on the given context instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as
                ConnectivityManager?
            if (null == networkCallback) {
                // 监听默认网络是否切换
                networkCallback = NetworkChangeCallback(connectListener)
                // If the manager is null the callback is still stored, so later calls on this path
                // will not try to register again.
                connectivityManager?.registerDefaultNetworkCallback(networkCallback as NetworkChangeCallback)
                Logger.info(LogHelper.logContext(), "TrackUpload", "Register ConnectivityManager")
            }
        } else {
            if (null == broadcastReceiver) {
                broadcastReceiver = ConnectivityChangeReceiver(connectListener)
                val filter = IntentFilter()
                filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION)
                context.registerReceiver(broadcastReceiver, filter)
                Logger.info(LogHelper.logContext(), "TrackUpload", "Register BroadcastReceiver")
            }
        }
    }

    class ConnectivityChangeReceiver(private val listener: ConnectListener?): BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // A null context or any other action is ignored; for each connectivity broadcast the
            // listener is notified whether the network came up or went down.
            context ?: return
            val action: String? = intent?.action
            if (ConnectivityManager.CONNECTIVITY_ACTION == action) {
                Logger.info(LogHelper.logContext(), "TrackUpload",
                            "The network status changes, upload data. NetworkConnectedStatus = "
                            + isNetworkConnected(context))
                listener?.onNetworkChanged()
            }
        }
    }
}
