/*
 * Sends one tracking request over HttpsURLConnection and turns the outcome into a TrackResponse.
 * execute first installs a process-wide default SSL socket factory, then builds the URL through
 * the base class and opens the connection. It then applies headers and the sign header, writes the
 * body for POST, and reads the status, headers and body. The connection field is assigned in
 * execute and read by addHeaders, so addHeaders works only after the connection is opened. Any
 * exception becomes a synthetic 400 response instead of propagating.
 */
package app.track.network

import android.content.Context
import android.net.SSLSessionCache
import java.io.DataOutputStream
import java.net.HttpURLConnection
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import net.TlsConfig
import http.RequestBuilder
import http.TrackResponse
import app.track.LogContext
import core.AppContext

class HttpsNetworkAdapter (
    timestamp: Long, trackRequest: RequestBuilder
): BaseNetworkRequest(timestamp, trackRequest) {
    /**
     * Assigned in execute before addHeaders reads it; an earlier read throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var connection: HttpsURLConnection

    /**
     * Returns a session cache in a private app directory, or null if creating it throws anything.
     */
    private fun createSessionCache(): SSLSessionCache? {
        return try {
            SSLSessionCache(AppContext.getContext().getDir("track_sslcache", Context.MODE_PRIVATE))
        } catch (e: Throwable) {
            null
        }
    }

    private class SslContextInstaller(
        private val sslContext: SSLContext
    ) {
        operator fun invoke() {
            HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.socketFactory)
        }
    }

    /**
     * Prefers the TlsConfig factory built on its trust manager, and falls back to the plain TLS
     * context's factory when there is no trust manager or no factory; either choice becomes the
     * default for every HttpsURLConnection opened afterwards.
     */
    private fun configureSsl() {
        val sslContext = SSLContext.getInstance("TLS")
        sslContext.init(null, null, null)

        val trustManager = TlsConfig.trustManager()
        val sniFactory = if (trustManager != null) {
            TlsConfig.createSocketFactory(trustManager, createSessionCache())
        } else {
            null
        }

        if (sniFactory != null) {
            HttpsURLConnection.setDefaultSSLSocketFactory(sniFactory)
        } else {
            SslContextInstaller(sslContext).invoke()
        }
    }

    override fun execute(): TrackResponse {
        return try {
            configureSsl()

            val url = buildUrl()
            val isPost = getTrackRequest().method == "POST"
            connection = url.openConnection() as HttpsURLConnection
            connection.requestMethod = getTrackRequest().method
            if (isPost) {
                connection.doOutput = true
                connection.doInput = true
            }
            addHeaders()
            LogContext.logger().debug("RequestNet_HttpConnection", "requestUrl=[${url}]")
            // The sign header goes out only for a POST with a body, and it must be set before
            // connect.
            if (isPost && getTrackRequest().body != null)
                connection.setRequestProperty("sign", getTrackRequest().sign)
            connection.connect()

            // Write application data for POST request
            if (isPost && getTrackRequest().body != null) {
                val outputStream = DataOutputStream(connection.outputStream)
                outputStream.write(getTrackRequest().body!!)
                outputStream.flush()
                outputStream.close()
            }

            // Any status other than 200 reads the error stream; if reading fails, runCatching
            // leaves bodyBytes null and the response carries an empty body.
            val inputStream = if (connection.responseCode == HttpURLConnection.HTTP_OK) {
                connection.inputStream
            } else {
                connection.errorStream
            }
            var bodyBytes: ByteArray? = null
            runCatching { inputStream.use { bodyBytes = it.readBytes() } }
            // Skips the null-keyed entry and any empty value lists, and joins multiple values with
            // ", ", so ["a", "b"] becomes "a, b".
            val headers = (connection.headerFields.mapNotNull { entry ->
                entry.key?.let { nonNullKey ->
                    if (entry.value.isNullOrEmpty().not()) {
                        nonNullKey to entry.value.joinToString()
                    } else {
                        null
                    }
                }
            }).toMap().toMutableMap()

            TrackResponse(
                connection.responseCode, connection.responseMessage, headers, bodyBytes
                    ?: ByteArray(0), connection.contentLength.toLong(), getTrackRequest().extras
            )
        } catch (e: Exception) {
            LogContext.logger().error(
                "TAPHTTP_DEFAULT_NetworkAdapter",
                "Request error $e, url = ${getTrackRequest().url}"
            )
            // Failures are reported as a 400 with the exception message and an empty body, so
            // callers never receive the exception.
            TrackResponse(
                HttpURLConnection.HTTP_BAD_REQUEST,
                (e.message ?: ""),
                mutableMapOf(), ByteArray(0), 0, getTrackRequest().extras
            )
        }
    }

    protected fun addHeaders() {
        for ((key, v) in getTrackRequest().headers) {
            connection.setRequestProperty(key, v)
        }
    }
}
