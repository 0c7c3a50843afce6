/*
 * Common contract: execute sends one request and returns its TrackResponse.
 */
package app.track.network

import http.TrackResponse

interface NetworkAdapter {
    fun execute(): TrackResponse
}
