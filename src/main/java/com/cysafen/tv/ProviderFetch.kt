package com.cysafen.tv

import android.webkit.WebResourceResponse
import java.io.ByteArrayInputStream
import java.io.IOException
import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import java.net.UnknownHostException
import javax.net.ssl.SSLException

/**
 * Fetches a URL with [HttpURLConnection] and wraps the result in a
 * [WebResourceResponse]. Redirects are followed by hand, up to
 * [MAX_REDIRECTS] times; failures become a 502 response.
 */
object ProviderFetch {

    /**
     * A no-store cache header on every response.
     */
    private val NO_STORE = mapOf("Cache-Control" to "no-store")

    private const val MAX_REDIRECTS = 5
    private const val CONNECT_TIMEOUT_MS = 20_000

    private const val READ_TIMEOUT_MS = 60_000

    fun fetch(target: String, userAgent: String?): WebResourceResponse {
        var url = try {
            URL(target)
        } catch (e: IOException) {
            // URL() throws MalformedURLException, an IOException, for a bad address or unknown
            // protocol.
            return failure(target, "invalid address")
        }

        // Up to MAX_REDIRECTS + 1 requests: the first plus five redirects. A sixth redirect ends
        // the loop with "too many redirects".
        repeat(MAX_REDIRECTS + 1) {
            return try {
                // A non-HTTP scheme such as file or ftp, in the target or a redirect, is refused.
                val connection = url.openConnection() as? HttpURLConnection
                    ?: return failure(target, "invalid address")
                connection.instanceFollowRedirects = false
                connection.connectTimeout = CONNECT_TIMEOUT_MS
                connection.readTimeout = READ_TIMEOUT_MS
                // Only send a non-blank User-Agent.
                if (!userAgent.isNullOrBlank()) {
                    connection.setRequestProperty("User-Agent", userAgent)
                }

                val status = connection.responseCode
                val location = connection.getHeaderField("Location")
                // A 3xx without Location falls through and is returned as 502.
                if (status in 300..399 && location != null) {
                    connection.disconnect()
                    // Location may be relative and is resolved against the current URL; a
                    // malformed one throws and becomes a 502 in the catch.
                    url = URL(url, location)
                    return@repeat
                }

                // A failed request still has a body worth showing; InputStream
                // throws where ErrorStream does not.
                val body = if (status >= 400) connection.errorStream else connection.inputStream
                var type = connection.contentType ?: "application/octet-stream"
                var charset: String? = null
                // "text/html; charset=UTF-8" gives type "text/html" and charset "UTF-8"; without a
                // charset parameter, charset stays null.
                Regex("charset=([^;]+)", RegexOption.IGNORE_CASE).find(type)?.let {
                    charset = it.groupValues[1].trim()
                }
                type = type.substringBefore(';').trim()

                // WebResourceResponse throws on a 3xx status.
                val safeStatus = if (status in 300..399) HttpURLConnection.HTTP_BAD_GATEWAY else status

                // It also cannot hold an empty reason.
                val reason = connection.responseMessage?.takeIf { it.isNotBlank() }
                    ?: if (safeStatus < 400) "OK" else "Error"

                // A null stream is replaced by an empty one. The connection is left open because
                // the response body reads from it.
                WebResourceResponse(
                    type, charset, safeStatus, reason, NO_STORE,
                    body ?: ByteArrayInputStream(ByteArray(0)),
                )
            } catch (e: IOException) {
                // Network failures are returned as a 502 response.
                failure(target, describe(e))
            }
        }

        return failure(target, "too many redirects")
    }

    /**
     * Any other exception is reported by its simple class name.
     */
    private fun describe(e: IOException): String = when (e) {
        is UnknownHostException -> "host not found"
        is SocketTimeoutException -> "timed out"
        is ConnectException -> "connection refused"
        is SSLException -> "certificate problem"
        else -> e.javaClass.simpleName
    }

    private fun failure(target: String, reason: String): WebResourceResponse {
        // The message names the original target's host, even after redirects; a target that does
        // not parse is shown whole.
        val host = runCatching { URL(target).host }.getOrNull() ?: target
        val body = "Could not reach $host ($reason)"
        return WebResourceResponse(
            "text/plain", "utf-8", HttpURLConnection.HTTP_BAD_GATEWAY, "Bad Gateway", NO_STORE,
            ByteArrayInputStream(body.toByteArray()),
        )
    }
}
