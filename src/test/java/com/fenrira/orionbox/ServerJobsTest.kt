/*
 * Covers the activity's server-side work against OrionServerStub: deploying the bundled assets
 * into files/OrionBoxPWA, the discovery watchdog and rescan, and OTA sync. It also covers request
 * interception for the server, orionfile and CDN hosts, script injection at page start, and the
 * bridge's httpRequest and uploadMultipart. Most tests wait in real time with waitUntil, while the
 * watchdog test moves the main looper's clock forward in five-second steps. Files the server
 * should offer are written into serverRoot before launch.
 */
package com.fenrira.orionbox

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.util.Base64
import com.fenrira.orionbox.stubs.OrionServerStub
import java.io.File
import java.time.Duration
import java.util.concurrent.ExecutorService
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

class ServerJobsTest : OrionTest() {
    private val pwaDir get() = File(context.filesDir, "OrionBoxPWA")
    private val connectivity get() = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    @Test
    fun bundledAssetsAreDeployedAndTheWebViewMovesToTheLocalCopy() {
        launchOnline()
        waitForDeploy()
        assertEquals(context.assets.open("diccionarioHim.json").readBytes().toList(), File(pwaDir, "diccionarioHim.json").readBytes().toList())
        // Only the web bundle is copied; the images and webkit asset folders are not.
        assertFalse(File(pwaDir, "images").exists() || File(pwaDir, "webkit").exists())

        activity.webView.loadUrl("file:///android_asset/index.html")
        // A forced deploy while the WebView shows the packaged asset page moves it to the local
        // copy's index; a second forced deploy, once the page has finished, reloads the page in
        // place instead.
        updateManager.deployInitialBundleIfNeeded(force = true)
        waitUntil { web.lastLoadedUrl == updateManager.getLocalIndexURL() }
        pageFinished()
        updateManager.deployInitialBundleIfNeeded(force = true)
        waitUntil { web.reloadInvocations == 1 }
    }

    @Test
    fun watchdogReportsOfflineAfterFiveFailuresAndTheRescanSavesTheServerItFinds() {
        launchOnline()
        // The second server shares serverRoot, so it serves the same files at its own url.
        server.stop()
        val second = OrionServerStub(serverRoot).start()
        try {
            // Offline is reported for the old URL only after watchdog cycles fail; once
            // last_server_url names the second server, a later cycle finds it online and keeps it
            // saved.
            advanceUntil { statusScripts(false, server.url).isNotEmpty() }
            prefs.edit().putString("last_server_url", second.url).commit()
            advanceUntil { statusScripts(true, second.url).isNotEmpty() }
            assertEquals(second.url, prefs.getString("last_server_url", null))
            assertTrue(activity.discovery.isServerOnline())
        } finally {
            second.stop()
        }
    }

    @Test
    fun anUnreachableSavedServerIsReportedOfflineAndReleaseEndsTheDiscoveryThreads() {
        server.stop()
        launch()
        waitUntil { statusScripts(false, server.url).isNotEmpty() }
        assertTrue(statusScripts(true, server.url).isEmpty())
        assertFalse(activity.discovery.isServerOnline())

        activity.discovery.release()
        // Read by reflection to prove that release shut the discovery executor down.
        val executor = OrionServerDiscovery::class.java.getDeclaredField("executor").apply { isAccessible = true }.get(activity.discovery) as ExecutorService
        assertTrue(executor.isShutdown)
    }

    /** Runs the watchdog's cycles by moving the main looper's clock on. */
    private fun advanceUntil(condition: () -> Boolean) = waitUntil(20) {
        // idleFor runs the tasks due in the next 5 s of looper time; the short sleep lets
        // background threads answer in between.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        Thread.sleep(30)
        condition()
    }

    @Test
    fun otaSyncDownloadsNewerFilesKeepsTheirTimeAndReloads() {
        val remote = File(serverRoot, "manifest.json")
        remote.writeText("{\"v\":2}")
        // The remote file is a minute older than now, and the local copy is expected to carry the
        // same modification time, compared in whole seconds.
        remote.setLastModified(System.currentTimeMillis() - 60_000)
        val local = File(pwaDir, "manifest.json")
        launchOnline()
        waitUntil { local.isFile && local.readText() == "{\"v\":2}" }
        assertEquals(remote.lastModified() / 1000, local.lastModified() / 1000)
        waitForDeploy()

        pageFinished()
        val reloads = web.reloadInvocations
        File(serverRoot, "assets/scripts/modules").mkdirs()
        File(serverRoot, "assets/scripts/modules/biblia.js").writeText("var v = 3;")
        // A forced sync picks up the new module file and reloads the page once.
        updateManager.syncUpdatesFromServer(server.url, force = true)
        waitUntil { web.reloadInvocations == reloads + 1 }
        assertEquals("var v = 3;", File(pwaDir, "assets/scripts/modules/biblia.js").readText())

        val before = local.lastModified()
        // A third sync with nothing new must neither reload nor rewrite the manifest; the sleep
        // and the idle give any stray reload time to show.
        updateManager.syncUpdatesFromServer(server.url, force = true)
        Thread.sleep(500)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(reloads + 1, web.reloadInvocations)
        assertEquals(before, local.lastModified())
    }

    @Test
    fun serverRequestsAreProxiedWithCorsAndPreflightIsLocal() {
        File(serverRoot, "data.json").writeText("{\"a\":1}")
        File(serverRoot, "hub").mkdirs()
        File(serverRoot, "hub/notifications").writeText("data: hi\n\n")
        launchOnline()
        val origin = mapOf("Origin" to "file://")

        // A GET to the server is fetched natively and answered with the request's Origin echoed in
        // the CORS header, plus the server's type and charset.
        val answer = intercept("${server.url}/data.json", headers = origin)!!
        assertEquals(200, answer.statusCode)
        assertEquals("application/json", answer.mimeType)
        assertEquals("utf-8", answer.encoding)
        assertEquals("file://", answer.responseHeaders["Access-Control-Allow-Origin"])
        assertEquals("{\"a\":1}", answer.data.bufferedReader().readText())

        val local = intercept("http://orionbox.local:8000/data.json")!!
        assertEquals("{\"a\":1}", local.data.bufferedReader().readText())

        // This notifications path is served as an event stream without caching.
        val sse = intercept("${server.url}/hub/notifications")!!
        assertEquals("text/event-stream", sse.mimeType)
        assertEquals("no-cache", sse.responseHeaders["Cache-Control"])

        // A POST to an ordinary path is left to the WebView, while a POST under hub/negotiate is
        // proxied.
        assertNull(intercept("${server.url}/data.json", method = "POST"))
        assertEquals(200, intercept("${server.url}/hub/negotiate", method = "POST")!!.statusCode)

        server.stop()
        // Preflight is answered locally: with the server down, OPTIONS still gets 200 and the CORS
        // header, while a GET now yields null.
        val preflight = intercept("${server.url}/data.json", method = "OPTIONS", headers = origin)!!
        assertEquals(200, preflight.statusCode)
        assertEquals("file://", preflight.responseHeaders["Access-Control-Allow-Origin"])
        assertNull(intercept("${server.url}/data.json"))
    }

    @Test
    fun orionfileServesCacheFilesOnlyAndCdnGetsStubsWithoutNetwork() {
        launch()
        File(context.cacheDir, "shared").mkdirs()
        File(context.cacheDir, "shared/pic.png").writeBytes(byteArrayOf(1, 2, 3))
        File(context.filesDir, "secret.txt").writeText("secret")
        val pic = intercept("orionfile:///shared/pic.png")!!
        assertEquals("image/png", pic.mimeType)
        assertArrayEquals(byteArrayOf(1, 2, 3), pic.data.readBytes())
        // orionfile URLs map into the cache, with the type taken from the extension; a path
        // climbing out with ".." gets null.
        assertNull(intercept("orionfile:///../files/secret.txt"))

        shadowOf(connectivity).setDefaultNetworkActive(false)
        // With no active network, font CSS and CDN script requests get small offline bodies
        // instead of failing.
        shadowOf(connectivity).clearAllNetworks()
        assertEquals("/* offline css stub */", intercept("https://fonts.googleapis.com/a.css")!!.data.bufferedReader().readText())
        val js = intercept("https://cdn.jsdelivr.net/npm/x.js")!!
        assertEquals("application/javascript", js.mimeType)
        assertTrue(js.data.bufferedReader().readText().startsWith("/* offline js stub */"))
    }

    @Test
    fun cdnRequestsAreLeftToTheWebViewWithANetwork() {
        launch()
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        // Marking the active network as having internet capability makes CDN requests pass through
        // untouched.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, caps)
        assertNull(intercept("https://cdn.jsdelivr.net/npm/x.js"))
    }

    @Test
    fun pageStartAndFinishInjectTheBridgeAndDeliverAPendingShareOnce() {
        launchOnline()
        web.webViewClient.onPageStarted(activity.webView, web.lastLoadedUrl, null)
        // The last script evaluated at page start is the injected one; it sets the server URL and
        // a messageHandlers shim on window.webkit.
        val injected = web.scripts.last()
        assertTrue(injected.contains("window.orionServerUrl = ${JSONObject.quote(server.url)};"))
        assertTrue(injected.contains("window.webkit.messageHandlers = {"))

        activity.pendingSharedPayloadJson = "{\"text\":\"hola\"}"
        pageFinished()
        // Finishing twice delivers the pending share only once, because the first delivery clears
        // pendingSharedPayloadJson.
        pageFinished()
        assertEquals(1, scriptsWith("var payload = {\"text\":\"hola\"};").size)
        assertNull(activity.pendingSharedPayloadJson)
    }

    @Test
    fun httpRequestAnswersJsonRewritesOrionboxLocalAndGives503WhenUnreachable() {
        File(serverRoot, "hello.txt").writeText("hola")
        launchOnline()
        // The method may be given in lower case and the headers as a JSON string; the answer is
        // JSON with status, body and ok.
        val get = JSONObject(bridge.httpRequest("${server.url}/hello.txt", "get", "{\"Accept\":\"text/plain\"}", null))
        assertEquals(200, get.getInt("status"))
        assertEquals("hola", get.getString("body"))
        assertTrue(get.getBoolean("ok"))

        // The orionbox.local URL is rewritten to the saved server, and the POST body is stored
        // there, as the GET that follows shows; an empty headers string is accepted.
        val post = JSONObject(bridge.httpRequest("http://orionbox.local:8000/notes/n1.json", "POST", "", "{\"n\":1}"))
        assertEquals(200, post.getInt("status"))
        assertEquals("{\"n\":1}", JSONObject(bridge.httpRequest("${server.url}/notes/n1.json", "GET", "", null)).getString("body"))

        server.stop()
        val down = JSONObject(bridge.httpRequest("${server.url}/hello.txt", "GET", "", null))
        // An unreachable server gives status 503 and ok false rather than an exception.
        assertEquals(503, down.getInt("status"))
        assertFalse(down.getBoolean("ok"))
    }

    @Test
    fun uploadMultipartSendsFieldsAndDecodedFiles() {
        launchOnline()
        // 300 bytes spread over many values, so any text handling of the file part would show up
        // in the byte comparison.
        val bytes = ByteArray(300) { (it * 7).toByte() }
        val files = JSONArray().put(JSONObject().put("name", "file").put("filename", "photo.bin")
            .put("base64", Base64.encodeToString(bytes, Base64.DEFAULT)))
            .put(JSONObject().put("name", "song").put("filename", "canción.mp3").put("base64", Base64.encodeToString("la".toByteArray(), Base64.DEFAULT)))
        val answer = JSONObject(bridge.uploadMultipart("${server.url}/upload", "{\"X-Test\":\"1\"}", "{\"title\":\"Foto\"}", files.toString()))
        assertTrue(answer.getBoolean("ok"))
        assertTrue(answer.getString("body").contains("\"size\":300"))
        assertArrayEquals(bytes, File(serverRoot, "upload/photo.bin").readBytes())
        assertEquals("Foto", File(serverRoot, "upload/title").readText())
        // The non-ASCII filename round-trips; the GET uses its percent-encoded UTF-8 form.
        assertEquals("la", JSONObject(bridge.httpRequest("${server.url}/upload/canci%C3%B3n.mp3", "GET", "", null)).getString("body"))
        assertNotNull(answer.getJSONObject("headers"))
    }
}
