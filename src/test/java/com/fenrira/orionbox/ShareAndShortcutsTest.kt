/*
 * Covers what reaches the activity by intent: shares of text and files, the launcher shortcuts for
 * connection mode, icon colour, manual URL and QR, plus the back-press and permission flows. A
 * share becomes a JSON payload held in pendingSharedPayloadJson and is handed to the page as a
 * "var payload = ..." script once the page has loaded. shortcut reads res/xml/shortcuts, so a test
 * fails if the action it uses is not declared there. stream registers in-memory content behind
 * content URIs.
 */
package com.fenrira.orionbox

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.os.Looper
import java.io.ByteArrayInputStream
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import org.xmlpull.v1.XmlPullParser

class ShareAndShortcutsTest : OrionTest() {
    /**
     * The pending share, parsed, or null when none is held.
     */
    private fun pending() = activity.pendingSharedPayloadJson?.let { JSONObject(it) }

    private fun stream(name: String, bytes: ByteArray): Uri =
        Uri.parse("content://com.other.app/files/$name").also { shadowOf(context.contentResolver).registerInputStream(it, ByteArrayInputStream(bytes)) }

    @Test
    fun sharedTextIsHeldUntilThePageLoadsAndHandledOnce() {
        // The URL is pulled out of the text without the trailing ")" and given as both url and
        // sharedUrl; the subject becomes title.
        val share = Intent(Intent.ACTION_SEND).setType("text/plain")
            .putExtra(Intent.EXTRA_TEXT, "Mira https://example.org/page). Bonito")
            .putExtra(Intent.EXTRA_SUBJECT, "Un título")
        // The manifest must route ACTION_SEND text to MainActivity.
        assertEquals(MainActivity::class.java.name, context.packageManager.resolveActivity(share, 0)!!.activityInfo.name)
        launch(share)
        waitUntil { pending() != null }
        val payload = pending()!!
        assertEquals("text/plain", payload.getString("type"))
        assertEquals("Mira https://example.org/page). Bonito", payload.getString("text"))
        assertEquals("https://example.org/page", payload.getString("url"))
        assertEquals("https://example.org/page", payload.getString("sharedUrl"))
        assertEquals("Un título", payload.getString("title"))

        pageFinished()
        assertEquals(1, scriptsWith("var payload = {").size)
        // Redelivering the same intent and sending with no text add no payload; only the third
        // intent, which has text, does.
        controller.newIntent(activity.intent)
        controller.newIntent(Intent(Intent.ACTION_SEND).setType("text/plain"))
        controller.newIntent(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "segundo"))
        waitUntil { scriptsWith("var payload = {").size == 2 }
        // The wait and the idle make sure no further delivery follows the second.
        Thread.sleep(200)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(2, scriptsWith("var payload = {").size)
        assertTrue(scriptsWith("var payload = {").last().contains("\"text\":\"segundo\""))
    }

    @Test
    fun sharedFilesAreCopiedIntoCacheShared() {
        launch(Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, stream("foto", byteArrayOf(9, 8, 7))))
        waitUntil { pending() != null }
        val one = pending()!!
        assertEquals("image/png", one.getString("type"))
        // When the name has no extension, one is taken from the MIME type, so foto becomes
        // foto.png.
        assertEquals("foto.png", one.getString("fileName"))
        val name = one.getString("url").removePrefix("orionfile:///shared/")
        // The copy is named with a prefix and an underscore before the original name.
        assertTrue(name.endsWith("_foto.png"))
        val copy = File(context.cacheDir, "shared/$name")
        assertArrayEquals(byteArrayOf(9, 8, 7), copy.readBytes())
        assertEquals("file://${copy.absolutePath}", one.getString("fileUrl"))

        // Cleared by hand, so the waitUntil below sees only the new share.
        activity.pendingSharedPayloadJson = null
        val uris = arrayListOf(stream("doc.pdf", byteArrayOf(1)), stream("clip", byteArrayOf(2)))
        controller.newIntent(Intent(Intent.ACTION_SEND_MULTIPLE).setType("video/mp4").putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris))
        waitUntil { pending() != null }
        val files = pending()!!.getJSONArray("files")
        // With several streams each gets its own entry; an extensionless name takes the intent's
        // type, so clip becomes clip.mp4, while doc.pdf keeps its own.
        assertEquals(listOf("doc.pdf", "clip.mp4"), (0 until files.length()).map { files.getJSONObject(it).getString("fileName") })
        assertEquals("video/mp4", files.getJSONObject(1).getString("type"))
    }

    @Test
    fun dispatchSharedPayloadHoldsWhileThePageLoads() {
        launch()
        web.pageProgress = 50
        // While progress is below 100 the payload is kept; at 100 it is sent at once and nothing
        // is left pending.
        activity.dispatchSharedPayload("{\"a\":1}")
        assertEquals("{\"a\":1}", activity.pendingSharedPayloadJson)
        assertTrue(scriptsWith("var payload").isEmpty())
        web.pageProgress = 100
        activity.dispatchSharedPayload("{\"b\":2}")
        assertNull(activity.pendingSharedPayloadJson)
        assertEquals(1, scriptsWith("var payload = {\"b\":2};").size)
    }

    /** The intent of a launcher shortcut, as res/xml/shortcuts declares it. */
    private fun shortcut(name: String): Intent {
        val action = "com.fenrira.orionbox.ACTION_$name"
        val xml = context.resources.getXml(R.xml.shortcuts)
        val declared = mutableListOf<String>()
        while (xml.next() != XmlPullParser.END_DOCUMENT) {
            if (xml.eventType == XmlPullParser.START_TAG && xml.name == "intent") {
                // Collects the android:action attribute of every intent tag in the shortcuts XML.
                declared += xml.getAttributeValue("http://schemas.android.com/apk/res/android", "action")
            }
        }
        assertTrue(action in declared)
        // An explicit intent aimed at MainActivity, carrying the shortcut's action.
        return Intent(action).setClassName(context, MainActivity::class.java.name)
    }

    /**
     * LOCAL is the reading when no mode has been saved.
     */
    private fun mode() = prefs.getString("connection_mode", "LOCAL")

    @Test
    fun switchModeTogglesBetweenLocalAndOnline() {
        launch(shortcut("SWITCH_MODE"))
        assertEquals("LOCAL", mode())
        // With no online URL saved, switching mode stays LOCAL and opens the QR/cloud dialog
        // instead.
        assertEquals("📷 Conectar Servidor Nube / QR", dialogTitle())

        prefs.edit().putString("online_server_url", "https://cloud.example").commit()
        waitUntil { statusScripts(true, server.url).isNotEmpty() }
        controller.newIntent(shortcut("SWITCH_MODE"))
        assertEquals("ONLINE", mode())
        // Each switch emits a status script for the new mode's URL: the cloud URL for ONLINE and
        // the local server for LOCAL; the count of two includes the report from launch.
        assertEquals(1, statusScripts(true, "https://cloud.example").size)
        controller.newIntent(shortcut("SWITCH_MODE"))
        assertEquals("LOCAL", mode())
        assertEquals(2, statusScripts(true, server.url).size)
    }

    @Test
    fun coldStartFromSwitchModeWhileOnlineGoesBackToLocal() {
        prefs.edit().putString("connection_mode", "ONLINE").commit()
        launchOnline(shortcut("SWITCH_MODE"))
        // A cold start from the shortcut while ONLINE ends in LOCAL and says so in a toast.
        assertEquals("LOCAL", mode())
        assertEquals("🏠 Modo Red Local Activado", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun changeIconOffersFiveColours() {
        launch(shortcut("CHANGE_ICON"))
        val list = latestDialog().listView
        assertEquals(5, list.adapter.count)
        // Item 2 of the five colours is the one the toast names.
        list.performItemClick(null, 2, 0)
        assertEquals("🎨 Tema de ícono seleccionado: Dorado Premium", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun manualUrlSavesLocalAddressesWithPortAndOthersAsOnline() {
        launchOnline(shortcut("MANUAL_IP"))
        answerDialog("192.168.1.50")
        // A bare IP is saved as http with port 8000 and keeps LOCAL mode; a host that has its own
        // port keeps that port.
        assertEquals("http://192.168.1.50:8000", prefs.getString("last_server_url", null))
        assertEquals("LOCAL", mode())
        assertEquals(1, statusScripts(true, "http://192.168.1.50:8000").size)

        controller.newIntent(shortcut("MANUAL_IP"))
        answerDialog("localhost:9000")
        assertEquals("http://localhost:9000", prefs.getString("last_server_url", null))

        controller.newIntent(shortcut("MANUAL_IP"))
        answerDialog("https://cloud.example")
        // An https URL is saved as the online server and switches to ONLINE; blank input changes
        // nothing.
        assertEquals("https://cloud.example", prefs.getString("online_server_url", null))
        assertEquals("ONLINE", mode())

        controller.newIntent(shortcut("MANUAL_IP"))
        answerDialog("  ")
        assertEquals("ONLINE", mode())
        assertEquals("http://localhost:9000", prefs.getString("last_server_url", null))
    }

    @Test
    fun scanQrAsksForTheCameraThenSavesTheOnlineServer() {
        launchOnline(shortcut("SCAN_QR"))
        latestDialog().listView.performItemClick(null, 0, 0)
        // When the camera permission isn't granted, the first choice in the QR dialog requests
        // only that permission.
        assertEquals(listOf(Manifest.permission.CAMERA), shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())

        shadowOf(activity.application).grantPermissions(Manifest.permission.CAMERA)
        controller.newIntent(shortcut("SCAN_QR"))
        latestDialog().listView.performItemClick(null, 0, 0)
        // Once the permission is granted, the same choice leads to a text field; an address
        // without a scheme is saved with https.
        answerDialog("cloud.example/qr")
        assertEquals("https://cloud.example/qr", prefs.getString("online_server_url", null))
        assertEquals("ONLINE", mode())
    }

    @Test
    fun bridgeDialogsDoWhatTheShortcutsDo() {
        launch()
        bridge.showIconColorDialog()
        assertEquals("🎨 Cambiar Color del Ícono APK", dialogTitle())
        bridge.showManualUrlInputDialog()
        assertEquals("🌐 Ingresar IP / URL Manual", dialogTitle())
        bridge.showQrScanner()
        assertEquals("📷 Conectar Servidor Nube / QR", dialogTitle())
        prefs.edit().putString("online_server_url", "https://cloud.example").commit()
        // toggleConnectionMode switches to ONLINE straight away when an online URL is saved.
        bridge.toggleConnectionMode()
        assertEquals("ONLINE", mode())
    }

    @Test
    fun backAsksThePageFirstThenNeedsASecondPressWithinTwoSeconds() {
        launch()
        fun press(answer: String) {
            activity.onBackPressedDispatcher.onBackPressed()
            // The back press asks the page through evaluateJavascript; the test answers for the
            // page through the recorded callback.
            web.lastEvaluatedJavascriptCallback.onReceiveValue(answer)
        }
        press("\"handled\"")
        assertNull(ShadowToast.getTextOfLatestToast())
        press("\"none\"")
        // A "none" answer needs a second press to finish, and the first press only shows the
        // toast; "handled" does neither.
        assertEquals("Presiona de nuevo para salir", ShadowToast.getTextOfLatestToast())
        assertFalse(activity.isFinishing)
        press("\"none\"")
        assertTrue(activity.isFinishing)
    }

    @Test
    fun basePermissionsAreAskedOnce() {
        launchOnline()
        val asked = shadowOf(activity).lastRequestedPermission.requestedPermissions.toList()
        assertEquals(listOf(Manifest.permission.CAMERA, Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.READ_MEDIA_AUDIO), asked)
        controller.pause().stop().destroy()
        launchOnline()
        // A second launch asks for nothing, so the request is made only once, not on every start.
        assertNull(shadowOf(activity).lastRequestedPermission)
    }
}
