/*
 * Drives the AndroidNativeBridge methods and the WebView's chrome client on a launched activity.
 * Each check reads the platform side effect that Robolectric records: log tags, the input method,
 * the clipboard, started intents, permission grants, touch interception and gesture exclusion
 * rects. Results meant for the page are read back from the last script the WebView evaluated. None
 * of these tests waits for the server to be reported online.
 */
package com.fenrira.orionbox

import android.Manifest
import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.net.Uri
import android.view.MotionEvent
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.webkit.ConsoleMessage
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

class BridgeAndChromeTest : OrionTest() {
    @Test
    fun consoleLogHideKeyboardAndClearPendingShare() {
        launch()
        bridge.consoleLog("hola desde la página")
        // Page logs go to logcat under the OrionBox_JS tag with the text unchanged.
        assertTrue(ShadowLog.getLogsForTag("OrionBox_JS").any { it.msg == "hola desde la página" })

        val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        activity.webView.requestFocus()
        imm.showSoftInput(activity.webView, 0)
        bridge.hideKeyboard()
        assertFalse(shadowOf(imm).isSoftInputVisible)
        // Hiding the keyboard also takes focus off the WebView.
        assertFalse(activity.webView.hasFocus())

        activity.pendingSharedPayloadJson = "{}"
        bridge.clearPendingShare()
        assertNull(activity.pendingSharedPayloadJson)
    }

    @Test
    fun clipboardReadSendsTheClipboardText() {
        launch()
        bridge.clipboardRead("{}")
        // With an empty clipboard the page still gets a call, with an empty string as text.
        assertTrue(web.lastEvaluatedJavascript.contains("window.orionReceiveClipboard({ text: \"\" });"))
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        clipboard.setPrimaryClip(ClipData.newPlainText("t", "copiado"))
        bridge.clipboardRead("{}")
        assertTrue(web.lastEvaluatedJavascript.contains("window.orionReceiveClipboard({ text: \"copiado\" });"))
    }

    @Test
    fun nativeShareStartsAChooserWithTheText() {
        launch()
        fun sharedText(): String? {
            val chooser = shadowOf(activity).nextStartedActivity
            assertEquals(Intent.ACTION_CHOOSER, chooser.action)
            // The chooser wraps the real send intent in EXTRA_INTENT; the text to share is read
            // from that inner intent.
            return chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.getStringExtra(Intent.EXTRA_TEXT)
        }
        bridge.nativeShare("{\"text\":\"hola\"}")
        assertEquals("hola", sharedText())
        // Input that isn't a JSON object is shared as the text itself.
        bridge.nativeShare("solo texto")
        assertEquals("solo texto", sharedText())
    }

    @Test
    fun readSharedFileAsBase64AcceptsItsFormsAndStaysInCache() {
        launch()
        val shared = File(context.cacheDir, "shared").apply { mkdirs() }
        val file = File(shared, "a.txt").apply { writeText("hola") }
        File(context.filesDir, "secret.txt").writeText("secret")
        // The same file is reached by its orionfile URL under the cache, by a file URL with its
        // absolute path, or by a bare name resolved in cache/shared; each form yields the Base64
        // of "hola".
        for (form in listOf("orionfile:///shared/a.txt", "file://${file.absolutePath}", "a.txt")) {
            assertEquals("aG9sYQ==", bridge.readSharedFileAsBase64(form))
        }
        // A missing file, a file outside the cache, and a path climbing out of it with ".." all
        // give an empty string rather than an error.
        assertEquals("", bridge.readSharedFileAsBase64("nope.txt"))
        assertEquals("", bridge.readSharedFileAsBase64("file://${context.filesDir}/secret.txt"))
        assertEquals("", bridge.readSharedFileAsBase64("orionfile://../files/secret.txt"))
    }

    @Test
    fun photoPermissionReportsTheMediaPermission() {
        launch()
        bridge.photoPermission()
        // The media permission starts ungranted, so the first report is false.
        assertTrue(web.lastEvaluatedJavascript.contains("window.orionOnPhotoPermissionResult(false);"))
        shadowOf(activity.application).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES)
        bridge.photoPermission()
        assertTrue(web.lastEvaluatedJavascript.contains("window.orionOnPhotoPermissionResult(true);"))
    }

    @Test
    fun fileChooserHandsThePickedUrisBack() {
        launch()
        val results = mutableListOf<List<Uri>?>()
        fun choose(): Intent {
            val callback = ValueCallback<Array<Uri>> { results += it?.toList() }
            // Returning true tells the WebView the app took the request and will answer through
            // the callback.
            assertTrue(web.webChromeClient.onShowFileChooser(activity.webView, callback, null))
            return shadowOf(activity).nextStartedActivityForResult.intent
        }
        val a = Uri.parse("content://docs/a")
        val b = Uri.parse("content://docs/b")
        // Opening a second chooser while one is pending makes the first callback get null, which
        // is the first entry in results.
        choose()
        val picker = choose()
        assertEquals(Intent.ACTION_GET_CONTENT, picker.action)
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, Intent().setData(a))
        // Several picked files come back in ClipData and are passed on in order, a then b; a
        // cancelled pick answers null.
        shadowOf(activity).receiveResult(choose(), Activity.RESULT_OK, Intent().apply {
            clipData = ClipData.newRawUri("", a).apply { addItem(ClipData.Item(b)) }
        })
        shadowOf(activity).receiveResult(choose(), Activity.RESULT_CANCELED, null)
        assertEquals(listOf(null, listOf(a), listOf(a, b), null), results)
    }

    @Test
    fun pagePermissionsAreGrantedToTheAppsOwnPageAndConsoleIsLoggedWhenDebuggable() {
        launch()
        var granted: Array<String>? = null
        var denied = false
        fun request(origin: String) = web.webChromeClient.onPermissionRequest(object : PermissionRequest() {
            override fun getOrigin(): Uri = Uri.parse(origin)
            override fun getResources() = arrayOf(RESOURCE_VIDEO_CAPTURE)
            override fun grant(resources: Array<String>) { granted = resources }
            override fun deny() { denied = true }
        })
        request("https://ads.example/")
        assertTrue(denied)
        assertNull(granted)
        request("file:///")
        assertArrayEquals(arrayOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE), granted)

        val message = ConsoleMessage("desde la consola", "index.html", 3, ConsoleMessage.MessageLevel.LOG)
        // The message counts as handled either way, but nothing is logged until the app's info
        // carries FLAG_DEBUGGABLE; the log line is level, message and source line number.
        assertTrue(web.webChromeClient.onConsoleMessage(message))
        assertTrue(ShadowLog.getLogsForTag("OrionBox_JS").isEmpty())
        activity.applicationInfo.flags = activity.applicationInfo.flags or ApplicationInfo.FLAG_DEBUGGABLE
        assertTrue(web.webChromeClient.onConsoleMessage(message))
        assertEquals("LOG: desde la consola -- Línea 3", ShadowLog.getLogsForTag("OrionBox_JS").single().msg)
    }

    @Test
    fun edgeTouchesStayWithTheWebViewAndEdgesAreExcludedFromGestures() {
        launch()
        // Both waits let setup finish and the left and right edge rects be set before any touch is
        // sent.
        waitUntil { started() }
        waitUntil { activity.webView.systemGestureExclusionRects.size == 2 }
        val parent = activity.webView.parent as ViewGroup
        activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, activity.webView.width / 2f, 100f, 0))
        // A touch in the middle leaves the parent free to intercept; one 10 px from the left edge
        // makes the WebView ask the parent not to intercept, so the edge swipe stays with the
        // page.
        assertFalse(shadowOf(parent).disallowInterceptTouchEvent)
        activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10f, 100f, 0))
        assertTrue(shadowOf(parent).disallowInterceptTouchEvent)

        val (left, right) = activity.webView.systemGestureExclusionRects
        val height = activity.webView.height
        assertEquals(0, left.left)
        assertEquals(activity.webView.width, right.right)
        // The left rect is vertically centred: the gap above it equals the gap below it, and that
        // gap is more than zero, so the rect doesn't span the full height.
        assertEquals(height - left.bottom, left.top)
        assertTrue(left.top > 0)
    }
}
