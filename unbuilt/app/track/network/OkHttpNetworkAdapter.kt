/*
 * Sends one tracking request through a single OkHttpClient shared by all instances and converts
 * the reply into a TrackResponse. The client is built once in the companion initializer with
 * 10-second timeouts and a cloud control interceptor. It uses a TlsConfig socket factory when a
 * trust manager exists, and an HTTP DNS resolver only when both optional DNS references resolve.
 * execute builds the URL, adds headers to the per-instance builder, makes a blocking call and maps
 * any exception to a 400 response.
 */
package app.track.network

import android.content.Context
import android.net.SSLSessionCache
import cloudconfig.CloudCtrlInterceptor
import com.heytap.httpdns.webkit.extension.api.HttpDnsNearX
import com.heytap.taphttp.env.SnakeHost
import java.net.HttpURLConnection
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLContext
import net.HttpDnsResolver
import net.TlsConfig
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import http.RequestBuilder
import http.TrackResponse
import app.track.LogContext
import core.AppContext

class OkHttpNetworkAdapter (
    timestamp: Long, trackRequest: RequestBuilder
): BaseNetworkRequest(timestamp, trackRequest) {
    /**
     * One builder per adapter instance; headers added here accumulate if execute is called more
     * than once.
     */
    private val requestBuilder = Request.Builder()

    override fun execute(): TrackResponse {
        return try {
            val requestUrl = buildUrl()
            LogContext.logger().debug("RequestNet_OKHttp", "requestUrl=[${requestUrl}]")

            addHeaders()
            val isPost = getTrackRequest().method == "POST"

            // POST attaches the body only when it is non-null; otherwise post is never called and
            // the builder keeps its current method, which is GET for a fresh builder.
            val newRequest =
                if (isPost) {
                    requestBuilder.url(requestUrl).apply {
                        getTrackRequest().body?.also {
                            post(
                                RequestBody.create(null, it)
                            )
                        }
                    }.build()
                } else {
                    requestBuilder.url(requestUrl).get().build()
                }

            // Runs synchronously on the calling thread, and the body is then read fully into
            // memory.
            val response = client.newCall(newRequest).execute()

            TrackResponse(
                response.code(), response.message(),
                response.headers().toMultimap().filter { entries ->
                    entries.value.isNullOrEmpty().not()
                }.mapValues {
                    it.value.joinToString()
                }.toMutableMap(), response.body()?.bytes() ?: ByteArray(0),
                (response.body()?.contentLength())
                    ?: 0,
                getTrackRequest().extras
            )
        } catch (e: Exception) {
            LogContext.logger().error(
                "OkHttpClientNetwork",
                "Request error $e, url = ${getTrackRequest().url}"
            )
            TrackResponse(
                HttpURLConnection.HTTP_BAD_REQUEST,
                (e.message ?: ""),
                mutableMapOf(), ByteArray(0), 0, getTrackRequest().extras
            )
        }
    }
    protected fun addHeaders() {
        for ((key, v) in getTrackRequest().headers) {
            requestBuilder.addHeader(key, v)
        }
        // sign is always added, as an empty value when the request has none.
        requestBuilder.addHeader("sign", getTrackRequest().sign ?: "")
    }

    companion object {
        private val client: OkHttpClient
        private var httpDnsAvailable = false
        private var snakeHostAvailable = false

        init {
            // Each flag is true only if evaluating the reference completes without throwing; both
            // flags must hold before the HTTP DNS resolver is installed.
            httpDnsAvailable = runCatching {
                HttpDnsNearX::class.java
            }.fold(onSuccess = { true }, onFailure = { false })
            snakeHostAvailable = runCatching {
                SnakeHost.HOST_RLS
            }.fold(onSuccess = { true }, onFailure = { false })

            // Create OkHttpClient
            val builder = OkHttpClient.Builder()

            val trustManager = TlsConfig.trustManager()
            val sniFactory = if (trustManager != null) {
                TlsConfig.createSocketFactory(trustManager, createSessionCache())
            } else {
                null
            }
            val sslContext = SSLContext.getInstance("TLS")
            sslContext.init(null, null, null)
            // Without a trust manager the builder keeps OkHttp's default TLS setup; with one, it
            // uses the TlsConfig factory, or the plain TLS context's factory if that factory is
            // null.
            if (trustManager != null) {
                builder.sslSocketFactory(sniFactory ?: sslContext.socketFactory, trustManager)
            }

            if (httpDnsAvailable && snakeHostAvailable) {
                builder.dns(HttpDnsResolver())
            }

            client = builder
                .writeTimeout(10000L, TimeUnit.MILLISECONDS)
                .readTimeout(10000L, TimeUnit.MILLISECONDS)
                .connectTimeout(10000L, TimeUnit.MILLISECONDS)
                .addInterceptor(
                    CloudCtrlInterceptor()
                )
                .build()
        }

        /**
         * Returns a cache in the same private directory the HTTPS adapter uses, or null when
         * creating it throws.
         */
        private fun createSessionCache(): SSLSessionCache? {
            return try {
                SSLSessionCache(AppContext.getContext().getDir("track_sslcache", Context.MODE_PRIVATE))
            } catch (e: Throwable) {
                null
            }
        }
    }
}
