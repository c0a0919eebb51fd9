/*
 * Tests ProviderFetch.fetch, which returns a WebResourceResponse, against a loopback HttpServer.
 * route() registers a fixed reply per path and records the User-Agent of the latest request. The
 * tests check relative redirects, Content-Type splitting, the header set passed on and the
 * User-Agent. They also check that unreachable hosts, redirect loops, missing Location headers,
 * invalid URLs and non-HTTP redirect targets come back as 502 text/plain responses rather than
 * exceptions.
 */
package com.cysafen.tv

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.ServerSocket
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ProviderFetchTest {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply { start() }
    private val base = "http://127.0.0.1:${server.address.port}"
    /**
     * Written on the server thread and read on the test thread, hence volatile.
     */
    @Volatile private var userAgent: String? = null

    @After fun stop() = server.stop(0)

    private fun route(path: String, status: Int, location: String? = null, type: String? = null, body: String = "") {
        server.createContext(path) { ex: HttpExchange ->
            userAgent = ex.requestHeaders.getFirst("User-Agent")
            location?.let { ex.responseHeaders.add("Location", it) }
            type?.let { ex.responseHeaders.add("Content-Type", it) }
            val bytes = body.toByteArray()
            // -1 tells HttpServer there is no body; otherwise the body has a fixed length.
            ex.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            // Closing the body stream ends the exchange.
            ex.responseBody.use { it.write(bytes) }
        }
    }

    /**
     * decodeToString reads the bytes as UTF-8.
     */
    private fun text(r: android.webkit.WebResourceResponse) = r.data.readBytes().decodeToString()

    @Test fun fetchesAPageThroughARelativeRedirect() {
        // "page" resolves against /dir/start to /dir/page.
        route("/dir/start", 302, location = "page")
        route("/dir/page", 200, type = "text/html; charset=UTF-8", body = "<p>hi</p>")

        val r = ProviderFetch.fetch("$base/dir/start", "TvTest/1")

        // The Content-Type "text/html; charset=UTF-8" is split into the MIME type and the
        // encoding.
        assertEquals("text/html", r.mimeType)
        assertEquals("UTF-8", r.encoding)
        assertEquals(200, r.statusCode)
        assertEquals("OK", r.reasonPhrase)
        // The response headers passed on are just Cache-Control: no-store.
        assertEquals(mapOf("Cache-Control" to "no-store"), r.responseHeaders)
        assertEquals("<p>hi</p>", text(r))
        assertEquals("TvTest/1", userAgent)
    }

    @Test fun errorsBecomeResponses() {
        route("/missing", 404, type = "text/plain", body = "no such page")
        val missing = ProviderFetch.fetch("$base/missing", " ")
        assertEquals(404, missing.statusCode)
        assertEquals("no such page", text(missing))
        // A blank User-Agent is not sent; the JDK default, starting "Java", goes out instead.
        assertTrue("blank User-Agent was sent", userAgent!!.startsWith("Java"))

        // A reason the server leaves blank becomes "Error" at 400 and above.
        route("/blank", 599)
        assertEquals("Error", ProviderFetch.fetch("$base/blank", null).reasonPhrase)

        // A path that redirects to itself ends in 502, and the message names only the host.
        route("/loop", 302, location = "/loop")
        val loop = ProviderFetch.fetch("$base/loop", null)
        assertEquals(502, loop.statusCode)
        assertEquals("Bad Gateway", loop.reasonPhrase)
        assertEquals("text/plain", loop.mimeType)
        assertEquals("Could not reach 127.0.0.1 (too many redirects)", text(loop))

        // A 302 with no Location header also becomes 502.
        route("/nowhere", 302)
        assertEquals(502, ProviderFetch.fetch("$base/nowhere", null).statusCode)

        // Binds a free port and closes it at once, leaving a port with no listener.
        val closed = ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1")).use { it.localPort }
        assertEquals(
            "Could not reach 127.0.0.1 (connection refused)",
            text(ProviderFetch.fetch("http://127.0.0.1:$closed/", null)),
        )
        val invalid = ProviderFetch.fetch("not a url", null)
        assertEquals(502, invalid.statusCode)
        // When no host can be parsed, the raw input string names the target.
        assertEquals("Could not reach not a url (invalid address)", text(invalid))
        // A redirect to a file: URL is treated as an invalid address, and the message names the
        // original host.
        route("/file", 302, location = "file:///etc/hostname")
        assertEquals("Could not reach 127.0.0.1 (invalid address)", text(ProviderFetch.fetch("$base/file", null)))
    }
}
