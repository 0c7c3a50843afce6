/*
 * Sends a warning with its throwable to Android's log, but only when the private enabled flag is
 * true.
 */
package app.log

import android.util.Log

object Logger {
    private var enabled: Boolean = false

    fun w(tag: String = "TLog", msg: String = "", t: Throwable) {
        if (!enabled) return
        Log.w(tag, msg, t)
    }
}
