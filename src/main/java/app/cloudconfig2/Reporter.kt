/*
 * Declares one call sending a string map under category and service.
 */
package app.cloudconfig2

import android.content.Context

internal interface Reporter {

    fun report(context: Context, category: String, service: String, message: MutableMap<String, String>)
}
