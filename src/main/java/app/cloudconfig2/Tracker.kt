/*
 * Declares one tracking call with type, service, gate and message map.
 */
package app.cloudconfig2

import android.content.Context

internal interface Tracker {

    fun track(context: Context, type: Int, service: String, gate: String, message: MutableMap<String, String>)
}
