/*
 * Checks the httpGetJSON and httpPostJSON extensions on Activity against a JDK HttpServer on a
 * free loopback port. The server answers /object with an object and /array with an array, answers
 * any other path with status 500, and records each request body. call hands each request a
 * callback, waits for it, and flattens the reply into success, status, the object's name and the
 * array's length. One assertEquals then covers a whole reply.
 */
package com.sylanix.apps.tamil.tnpsc

import android.app.Activity
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HttpJsonTest {
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private var posted = ""
    /**
     * Port 0 lets the system choose a free port; start() runs during construction so that base
     * below can read the bound port.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            posted = exchange.requestBody.readBytes().decodeToString()
            val (status, body) = when (exchange.requestURI.path) {
                "/object" -> 200 to """{"name":"TNPSC"}"""
                "/array" -> 200 to """[1,2,3]"""
                else -> 500 to """{"error":"failed"}"""
            }
            val bytes = body.toByteArray()
            exchange.responseHeaders.add("Content-Type", "application/json")
            // The length is sent in the headers before the body is written, so it must match the
            // bytes exactly.
            exchange.sendResponseHeaders(status, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        start()
    }
    private val base = "http://127.0.0.1:${server.address.port}"

    @After
    fun stop() = server.stop(0)

    /** What the responder got: success, status, the object's name, the array's length. */
    private fun call(request: ((Boolean, Int, JSONObject?, org.json.JSONArray?) -> Unit) -> Unit): List<Any?> {
        // Filled by the callback; waitFor blocks until it is set, so call returns only after the
        // reply has been handed over.
        var got: List<Any?>? = null
        request { success, status, obj, arr -> got = listOf(success, status, obj?.getString("name"), arr?.length()) }
        waitFor { got != null }
        return got!!
    }

    @Test
    fun getHandsOverAnObjectAnArrayOrAFailure() {
        assertEquals(listOf(true, 200, "TNPSC", null), call { activity.httpGetJSON("$base/object", it) })
        assertEquals(listOf(true, 200, null, 3), call { activity.httpGetJSON("$base/array", it) })
        // A 500 reply reaches the callback as success false with the status passed through and
        // both payloads null.
        assertEquals(listOf(false, 500, null, null), call { activity.httpGetJSON("$base/broken", it) })
    }

    @Test
    fun postSendsTheJsonAndHandsOverTheReply() {
        val body = JSONObject().arguments(mapOf("offset" to 0, "limit" to 1))
        assertEquals(listOf(true, 200, "TNPSC", null), call { activity.httpPostJSON("$base/object", body, it) })
        // The server must receive exactly the JSON text of the body that was posted.
        assertEquals(body.toString(), posted)
        assertEquals(listOf(true, 200, null, 3), call { activity.httpPostJSON("$base/array", body, it) })
        assertEquals(listOf(false, 500, null, null), call { activity.httpPostJSON("$base/broken", body, it) })
    }
}
