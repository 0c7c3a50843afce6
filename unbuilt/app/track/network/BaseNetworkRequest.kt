/*
 * Gives HTTP adapters the request they wrap and a URL built from it; subclasses call buildUrl and
 * getTrackRequest from their execute.
 */
package app.track.network

import java.net.URL
import http.RequestBuilder
import app.track.LogContext

abstract class BaseNetworkRequest (
    private val timestamp: Long,
    private val trackRequest: RequestBuilder)
    : NetworkAdapter {

    /**
     * Appends each query parameter as raw key=value text, e.g. base "x?a=1" with b=2 gives
     * "x?a=1&b=2", while base "x" gives "x?b=2".
     */
    protected fun buildUrl(): URL {
        var queryHead = trackRequest.url
        // Separator for the next query parameter: '?' first, unless the URL already has a query
        var queryTail: String = if(queryHead.contains("?")) "&" else "?"

        for ((key, value) in trackRequest.queryParams) {
            queryHead += "${queryTail}${key}=${value}"
            queryTail = "&"
        }

        val url = URL(queryHead)
        LogContext.logger().debug("TrackUpload", "sendRequest url=[${url}]")
        return url
    }

    protected fun getTrackRequest() : RequestBuilder {
        return trackRequest
    }
}
