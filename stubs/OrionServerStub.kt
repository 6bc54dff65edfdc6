// Stand-in for the OrionBox server (port 8000 on the LAN), which cannot be had here. It runs
// in-process on a loopback port, compiled with the test sources, and does only what the app asks
// of the server: it takes TCP connections (the discovery's probe), serves the files of a folder
// (GET/HEAD with Last-Modified and If-Modified-Since) and stores what is posted to it.
package com.fenrira.orionbox.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.time.Instant
import java.time.ZoneOffset
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

/** With [log], each request is printed with its answer's status (the start's access log). */
class OrionServerStub(private val root: File, port: Int = 0, private val log: Boolean = false) {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)

    val url: String get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.executor = Executors.newCachedThreadPool()
        server.createContext("/") { exchange ->
            try {
                when (exchange.requestMethod.uppercase()) {
                    "GET", "HEAD" -> serveFile(exchange)
                    "POST", "PUT", "PATCH" -> store(exchange)
                    else -> exchange.sendResponseHeaders(405, -1)
                }
            } finally {
                exchange.close()
                if (log) println("OrionServerStub: ${exchange.requestMethod} ${exchange.requestURI} -> ${exchange.responseCode}")
            }
        }
    }

    fun start(): OrionServerStub = apply { server.start() }

    fun stop() = server.stop(0)

    private fun fileFor(exchange: HttpExchange) = File(root, exchange.requestURI.path.trimStart('/'))

    private fun serveFile(exchange: HttpExchange) {
        val file = fileFor(exchange)
        if (!file.isFile) {
            exchange.sendResponseHeaders(404, -1)
            return
        }
        val modifiedSeconds = file.lastModified() / 1000
        exchange.responseHeaders.add("Last-Modified", HTTP_DATE.format(Instant.ofEpochSecond(modifiedSeconds).atZone(ZoneOffset.UTC)))
        val ifModifiedSince = exchange.requestHeaders.getFirst("If-Modified-Since")
        if (ifModifiedSince != null && modifiedSeconds <= ZonedDateTime.parse(ifModifiedSince, HTTP_DATE).toEpochSecond()) {
            exchange.sendResponseHeaders(304, -1)
            return
        }
        exchange.responseHeaders.add("Content-Type", contentType(file.name))
        if (exchange.requestMethod.equals("HEAD", ignoreCase = true)) {
            exchange.sendResponseHeaders(200, -1)
        } else {
            val bytes = file.readBytes()
            exchange.sendResponseHeaders(200, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            exchange.responseBody.write(bytes)
        }
    }

    /** Multipart: each part under its file name (text fields under their name) in the path's folder; else the body at the path. */
    private fun store(exchange: HttpExchange) {
        val body = exchange.requestBody.readBytes()
        val target = fileFor(exchange)
        val boundary = exchange.requestHeaders.getFirst("Content-Type")
            ?.takeIf { it.startsWith("multipart/form-data", ignoreCase = true) }
            ?.substringAfter("boundary=", "")?.trim('"')
        val stored = JSONArray()
        val (dir, parts) = if (boundary.isNullOrEmpty()) target.parentFile to listOf(target.name to body)
            else target to multipartParts(body, boundary)
        for ((name, bytes) in parts) {
            val file = File(dir, name)
            file.parentFile?.mkdirs()
            file.writeBytes(bytes)
            stored.put(JSONObject().put("name", file.relativeTo(root).path).put("size", bytes.size))
        }
        val answer = JSONObject().put("stored", stored).toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(200, answer.size.toLong())
        exchange.responseBody.write(answer)
    }

    /** Pairs of (file name, or field name for a text field) and content; ISO-8859-1 keeps every byte as one char, names are UTF-8. */
    private fun multipartParts(body: ByteArray, boundary: String): List<Pair<String, ByteArray>> =
        String(body, Charsets.ISO_8859_1).split("--$boundary").mapNotNull { section ->
            val headerEnd = section.indexOf("\r\n\r\n")
            if (headerEnd < 0) return@mapNotNull null
            val headers = section.substring(0, headerEnd)
            val name = Regex("filename=\"([^\"]*)\"").find(headers) ?: Regex("name=\"([^\"]*)\"").find(headers)
                ?: return@mapNotNull null
            File(String(name.groupValues[1].toByteArray(Charsets.ISO_8859_1), Charsets.UTF_8)).name to section.substring(headerEnd + 4).removeSuffix("\r\n").toByteArray(Charsets.ISO_8859_1)
        }

    private fun contentType(name: String): String = when (name.substringAfterLast('.', "").lowercase()) {
        "html", "htm" -> "text/html; charset=utf-8"
        "js" -> "application/javascript; charset=utf-8"
        "css" -> "text/css; charset=utf-8"
        "json" -> "application/json; charset=utf-8"
        "txt" -> "text/plain; charset=utf-8"
        "png" -> "image/png"
        "jpg", "jpeg" -> "image/jpeg"
        "apk" -> "application/vnd.android.package-archive"
        else -> "application/octet-stream"
    }

    companion object {
        private val HTTP_DATE = DateTimeFormatter.RFC_1123_DATE_TIME
    }
}
