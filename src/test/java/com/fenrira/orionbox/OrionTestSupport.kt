/*
 * Provides the shared setup for the activity tests. RecordingWebView replaces Robolectric's
 * WebView shadow, so every evaluated script is kept in order and the view gets real measure and
 * layout through ViewSizing's direct calls into View. OrionTest starts an OrionServerStub on a
 * fresh temp directory for each test instance, points last_server_url at it before each test, and
 * tears down the activity and the server afterwards. Tests launch through launch or launchOnline,
 * then search the recorded scripts for the page's side of things and call the WebView client's
 * callbacks directly.
 */
package com.fenrira.orionbox

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.ValueCallback
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.fenrira.orionbox.stubs.OrionServerStub
import java.io.File
import java.nio.file.Files
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowWebView
import org.robolectric.util.reflector.Direct
import org.robolectric.util.reflector.ForType
import org.robolectric.util.reflector.Reflector.reflector

/** View's own sizing, which Robolectric's WebView leaves out. */
@ForType(View::class)
interface ViewSizing {
    @Direct fun setFrame(left: Int, top: Int, right: Int, bottom: Int): Boolean
    @Direct fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int)
}

/**
 * The WebView as the host runs it: every script the app evaluates is kept, the page's load
 * progress can be set, and it is measured and laid out like any view.
 */
@Implements(WebView::class)
class RecordingWebView : ShadowWebView() {
    /**
     * Copy-on-write, so tests can scan the list while evaluations are added.
     */
    val scripts = CopyOnWriteArrayList<String>()
    /**
     * getProgress returns this value, so tests decide whether the page counts as loaded; it stays
     * 0 until set.
     */
    var pageProgress = 0

    @Implementation
    protected fun setFrame(left: Int, top: Int, right: Int, bottom: Int) = reflector(ViewSizing::class.java, realView).setFrame(left, top, right, bottom)

    @Implementation
    protected fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) = reflector(ViewSizing::class.java, realView).onMeasure(widthMeasureSpec, heightMeasureSpec)

    @Implementation
    override fun evaluateJavascript(script: String?, callback: ValueCallback<String>?) {
        scripts.add(script)
        // The super call keeps Robolectric's own record, which lastEvaluatedJavascript and its
        // callback read.
        super.evaluateJavascript(script, callback)
    }

    @Implementation
    fun getProgress(): Int = pageProgress
}

/** Starts each test with the server stand-in on loopback and `last_server_url` pointing at it. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class])
abstract class OrionTest {
    val context: Context get() = RuntimeEnvironment.getApplication()
    val prefs get() = context.getSharedPreferences("orionbox_prefs", Context.MODE_PRIVATE)
    val serverRoot: File = Files.createTempDirectory("orion-server").toFile()
    /**
     * Each test gets a new server on a new directory, since JUnit creates a fresh instance for
     * every test method.
     */
    val server = OrionServerStub(serverRoot).start()
    lateinit var controller: ActivityController<MainActivity>
    val activity get() = controller.get()
    val web get() = Shadow.extract<RecordingWebView>(activity.webView)
    val bridge get() = web.getJavascriptInterface("AndroidBridge") as MainActivity.AndroidNativeBridge

    @Before
    fun pointAtServer() {
        // commit writes synchronously, so the URL is saved before any launch reads it.
        prefs.edit().putString("last_server_url", server.url).commit()
    }

    @After
    fun stopAll() {
        server.stop()
        // Tests that never launched skip teardown; the others wait for setupOnCreate first, so
        // teardown starts from a fully set-up activity.
        if (::controller.isInitialized) {
            waitUntil { started() }
            controller.pause().stop().destroy()
        }
    }

    fun launch(intent: Intent? = null): MainActivity {
        controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        return activity
    }

    /** setupOnCreate has run. */
    fun started() = runCatching { activity.apkUpdateManager }.isSuccess

    /** Launches and waits until the discovery has reported the stand-in online. */
    fun launchOnline(intent: Intent? = null): MainActivity {
        launch(intent)
        // A launch counts as online only once a status-change script reports the exact URL of this
        // test's server as online.
        waitUntil { statusScripts(true, server.url).isNotEmpty() }
        return activity
    }

    /**
     * Matches the event script's payload text literally, with the URL quoted as a JSON string the
     * way the scripts write it.
     */
    fun statusScripts(online: Boolean, url: String) =
        scriptsWith("orion:server-status-changed").filter { it.contains("online: $online, serverUrl: ${JSONObject.quote(url)}") }

    /** The initial deploy of the bundled assets has finished and told the activity. */
    fun waitForDeploy() {
        waitUntil { context.getSharedPreferences("orionbox_ota_prefs", Context.MODE_PRIVATE).contains("last_deployed_sync_time") }
        // The short sleep and the idle let the main-thread work posted after that pref is written
        // run before the test goes on.
        Thread.sleep(100)
        shadowOf(Looper.getMainLooper()).idle()
    }

    fun pageFinished() = web.webViewClient.onPageFinished(activity.webView, web.lastLoadedUrl)

    /**
     * Read by reflection from the activity's updateManager field.
     */
    val updateManager: PWAUpdateManager
        get() = MainActivity::class.java.getDeclaredField("updateManager").apply { isAccessible = true }.get(activity) as PWAUpdateManager

    /**
     * Builds a plain subresource request and hands it to the app's WebViewClient; null means the
     * app leaves the request to the WebView.
     */
    fun intercept(url: String, method: String = "GET", headers: Map<String, String> = emptyMap()): WebResourceResponse? =
        web.webViewClient.shouldInterceptRequest(activity.webView, object : WebResourceRequest {
            override fun getUrl(): Uri = Uri.parse(url)
            override fun isForMainFrame() = false
            override fun isRedirect() = false
            override fun hasGesture() = false
            override fun getMethod() = method
            override fun getRequestHeaders() = headers
        })

    /** Lets the main looper run in real time until the condition holds. */
    fun waitUntil(seconds: Int = 10, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000L
        while (!condition()) {
            // Fails the test once the deadline passes; the condition is checked before each idle,
            // so a condition that already holds returns at once.
            assertTrue("timed out waiting", System.currentTimeMillis() < end)
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    fun latestDialog() = ShadowDialog.getLatestDialog() as AlertDialog

    fun dialogTitle(dialog: Dialog = latestDialog()) = dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)?.text.toString()

    /** Types into the dialog's field and presses its positive button. */
    fun answerDialog(text: String) {
        val dialog = latestDialog()
        // Searches the dialog's views depth-first for the first EditText.
        fun find(view: View): EditText? = view as? EditText ?: (view as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        find(dialog.window!!.decorView)!!.setText(text)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Matches by substring over every script recorded since the WebView was made.
     */
    fun scriptsWith(text: String) = web.scripts.filter { it.contains(text) }
}
