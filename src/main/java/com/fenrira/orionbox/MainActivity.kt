/*
 * Runs a full-screen WebView that loads a locally mirrored web app and connects it to native
 * Android features. Startup loads the local index provided by updateManager, applies immersive and
 * gesture settings, then starts background setup and handles shortcut and share intents. The
 * WebViewClient intercepts requests: it returns stubs for CDN assets when offline, serves cached
 * shared files under the orionfile scheme, and proxies local-server traffic with CORS headers
 * added. activeServerUrl is state shared by the proxy, permission checks, injected scripts and the
 * bridge; discovery, shortcuts and dialogs rewrite it and push it to the page through
 * notifyServerStatus. Share payloads are either dispatched immediately or held in
 * pendingSharedPayloadJson until onPageFinished.
 */
package com.fenrira.orionbox

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Rect
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.webkit.ConsoleMessage
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.EditText
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.HttpURLConnection
import java.net.URL

/**
 * Owns the WebView and all native glue around it; the lateinit fields below are assigned at
 * different moments, so code that may run before an assignment has to check it first.
 */
class MainActivity : AppCompatActivity() {
    
    companion object {
        private const val TAG = "OrionBox_Main"
    }

    lateinit var webView: WebView
    /**
     * Assigned outside onCreate's own body, which is why startServerDiscovery and onDestroy test
     * ::discovery.isInitialized before touching it.
     */
    lateinit var discovery: OrionServerDiscovery
    lateinit var apkUpdateManager: APKUpdateManager
    private lateinit var updateManager: PWAUpdateManager
    /**
     * Set true at the first onPageFinished and never reset; it decides whether an OTA file update
     * reloads the page and whether a share payload is dispatched at once or parked.
     */
    private var isInitialPageLoaded = false
    /**
     * Used only by the bridge's bibleBridge method; if that is called before this is assigned, the
     * access throws inside bibleBridge's try block and is only logged.
     */
    lateinit var bibleManager: BibleManager
    
    /**
     * Holds an already-serialized JSON object string; it is interpolated verbatim into injected
     * scripts, so it must always come from JSONObject.toString. It is cleared by onPageFinished,
     * by dispatchSharedPayloadToWebView and by the bridge's clearPendingShare.
     */
    internal var pendingSharedPayloadJson: String? = null
    
    // URL de servidor activa; por defecto la IP local predeterminada.
    private var activeServerUrl: String = "http://10.0.0.108:8000"

    /**
     * The order matters: density is cached before any touch can arrive, the layout is inflated
     * before findViewById, the local index is ensured before its URL is read, and the WebView is
     * configured before its first loadUrl so the client and bridge are already in place for the
     * first page.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        // Cachear densidad una sola vez
        cachedDensity = resources.displayMetrics.density

        // Aceleración por hardware y modo de pantalla con la mayor tasa de refresco disponible
        window.setFlags(
            WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
            WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED
        )
        // From API 30 on, the mode with the highest refresh rate is chosen after the decor view is
        // attached, when display is available. The comparison is strict, so among equal rates the
        // first one listed wins: for modes at 60, 120, 90 and 120 Hz, the first 120 Hz mode is
        // chosen. Any exception is swallowed and the default mode stays.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.decorView.post {
                try {
                    val supportedModes = display?.supportedModes
                    if (supportedModes != null && supportedModes.isNotEmpty()) {
                        var bestMode: android.view.Display.Mode = supportedModes[0]
                        var maxRefreshRate = bestMode.refreshRate
                        for (mode in supportedModes) {
                            if (mode.refreshRate > maxRefreshRate) {
                                maxRefreshRate = mode.refreshRate
                                bestMode = mode
                            }
                        }
                        // window.attributes is read, modified and assigned back, because the
                        // window applies the new mode only through that assignment.
                        val layoutParams = window.attributes
                        layoutParams.preferredDisplayModeId = bestMode.modeId
                        window.attributes = layoutParams
                    }
                } catch (e: Exception) {
                    // Ignorar sin afectar estabilidad
                }
            }
        }

        setContentView(R.layout.activity_main)
        
        configureImmersiveDisplay()
        
        webView = findViewById(R.id.webView)
        // The manager gets the activity as its context; its onFilesUpdated callback may arrive off
        // the main thread, which is why the handler below wraps everything in runOnUiThread.
        updateManager = PWAUpdateManager(this)
        
        // 1. Asegurar que el index local existe
        updateManager.ensureInitialIndexExists()
        
        // 2. Suscribir el listener de actualizaciones de archivos PWA de forma global
        updateManager.onFilesUpdated = {
            runOnUiThread {
                // Before the first page starts loading, url is null, so the empty string makes
                // every startsWith test below fail.
                val currUrl = webView.url ?: ""
                val nativeIndex = updateManager.getLocalIndexURL()
                // Three cases. If the WebView still shows a bundled asset page and the local index
                // is now a file URL, that index is loaded. Otherwise, if a page has finished
                // loading, the update is applied with reload. Otherwise nothing happens, because
                // the page that is still loading will already pick up the new files.
                if (currUrl.startsWith("file:///android_asset/") && nativeIndex.startsWith("file:///")) {
                    // El despliegue inicial de assets ha terminado -> cargar la versión local interna
                    Log.d(TAG, "📦 Despliegue inicial listo. Cargando versión local interna: $nativeIndex")
                    webView.loadUrl(nativeIndex)
                } else if (isInitialPageLoaded) {
                    Log.d(TAG, "🚀 Archivos actualizados por OTA. Recargando WebView...")
                    webView.reload()
                } else {
                    // La página aún no terminó de cargar: no se recarga
                    Log.d(TAG, "📦 Despliegue de assets listo.")
                }
            }
        }

        configureWebView()
        configureBackPressHandling()

        // Iniciar el WebView directamente cargando el espejo nativo local (file://)
        val startUrl = updateManager.getLocalIndexURL()
        Log.d(TAG, "Iniciando OrionBox en modo local nativo (file://): $startUrl")
        webView.loadUrl(startUrl)

        // 3. Tareas iniciales en segundo plano
        webView.post {
            lifecycleScope.launch(Dispatchers.IO) {
                setupOnCreate()
            }
        }
        
        // 4. Procesar Atajos del ícono de APK (App Shortcuts)
        handleShortcutIntent(intent)
        handleIncomingShareIntent(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes later getIntent calls return the new intent rather than the one that
        // first created the activity.
        setIntent(intent)
        handleShortcutIntent(intent)
        handleIncomingShareIntent(intent)
    }

    // -------------------------------------------------------------------------
    // Pantalla completa inmersiva (barras de sistema transparentes y ocultas)
    // -------------------------------------------------------------------------
    private fun configureImmersiveDisplay() {
        // Drawing behind the system bars and hiding them is reapplied on every focus gain, because
        // bars shown by a swipe or a dialog would otherwise stay visible. With
        // BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE, a swipe from the edge shows the bars only
        // briefly.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        window.statusBarColor = Color.TRANSPARENT
        window.navigationBarColor = Color.TRANSPARENT
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            window.attributes.layoutInDisplayCutoutMode =
                WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
        }
        
        val windowInsetsController = WindowCompat.getInsetsController(window, window.decorView)
        windowInsetsController.isAppearanceLightStatusBars = false
        windowInsetsController.isAppearanceLightNavigationBars = false
        
        windowInsetsController.systemBarsBehavior =
            WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        windowInsetsController.hide(WindowInsetsCompat.Type.systemBars())
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Losing focus does nothing; only regaining it restores immersive mode and refreshes the
        // edge exclusion rects, since the view size may have changed meanwhile.
        if (hasFocus) {
            configureImmersiveDisplay()
            updateSystemGestureExclusion()
        }
    }

    // -------------------------------------------------------------------------
    // Interceptar toques de borde directamente en la ventana para evitar que Android los robe
    // -------------------------------------------------------------------------
    /** Densidad de pantalla cacheada para calcular las zonas de borde */
    private var cachedDensity = 1f

    /**
     * On each ACTION_DOWN within 48 dp of the left or right edge of the WebView, the WebView and
     * its parent are told not to intercept the gesture that follows. For example, at density 3
     * edgeSize is 144 px, so on a 1080 px wide WebView touches at x ≤ 144 or x ≥ 936 qualify. The
     * event is always passed on to super, so dispatching itself is unchanged.
     */
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        if (ev.action == MotionEvent.ACTION_DOWN) {
            val edgeSize = (48f * cachedDensity).toInt()
            if (ev.x <= edgeSize || ev.x >= webView.width - edgeSize) {
                webView.requestDisallowInterceptTouchEvent(true)
                webView.parent?.requestDisallowInterceptTouchEvent(true)
            }
        }
        return super.dispatchTouchEvent(ev)
    }

    // -------------------------------------------------------------------------
    // Gestos nativos de Android — zonas de exclusión en los bordes
    // -------------------------------------------------------------------------
    /** Última geometría conocida del WebView (para cache de exclusion rects) */
    private var lastExclusionWidth = 0
    private var lastExclusionHeight = 0

    /**
     * Actualiza las zonas de exclusión nativa de Android en los bordes izquierdo y derecho.
     * Evita llamar a setSystemGestureExclusionRects() si la geometría no ha cambiado (dirty-check).
     */
    private fun updateSystemGestureExclusion() {
        // Builds a band of 200 dp centred vertically and 90 dp wide on each side. Example at
        // density 2.5 with a 2000 px tall view: band 500, width 225, centerY 1000, topY 750,
        // bottomY 1250. On a view shorter than the band, topY clamps to 0 and bottomY to the
        // height. Setting systemGestureExclusionRects replaces the previous list, so these rects
        // and the ones from updateGestureExclusion overwrite each other, and the dirty check means
        // this method reapplies its rects only when the size changes.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return
        val width = webView.width
        val height = webView.height
        if (width <= 0 || height <= 0) return
        if (width == lastExclusionWidth && height == lastExclusionHeight) return
        lastExclusionWidth = width
        lastExclusionHeight = height
        val verticalBandHeight = (200f * cachedDensity).toInt()
        val exclusionWidth = (90f * cachedDensity).toInt()
        val centerY = height / 2
        val topY = (centerY - verticalBandHeight / 2).coerceAtLeast(0)
        val bottomY = (topY + verticalBandHeight).coerceAtMost(height)
        val rects = listOf(
            Rect(0, topY, exclusionWidth, bottomY),
            Rect(width - exclusionWidth, topY, width, bottomY)
        )
        try {
            webView.systemGestureExclusionRects = rects
        } catch (e: Exception) {
            Log.w(TAG, "Exclusion rects error: ${e.message}")
        }
    }

    /**
     * Hooks the dirty-checked update to every layout change of the WebView; below API 29 there is
     * no gesture exclusion API, so it returns at once.
     */
    internal fun configureEdgeGestureExclusion() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return
        webView.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ ->
            updateSystemGestureExclusion()
        }
    }

    // -------------------------------------------------------------------------
    // Manejo del botón atrás
    // -------------------------------------------------------------------------
    private var backPressedTime: Long = 0
    
    /**
     * The callback is always enabled, so the system default back action never runs. Each press
     * first asks the page to close the first open panel among three. evaluateJavascript returns
     * the result JSON-encoded (for example "\"handled\""), which is why contains is used instead
     * of equality. Only when nothing was closed does the double-press rule apply: press at 10000
     * ms shows the toast, and a press at 11500 ms (1500 < 2000) finishes, while a press at 12500
     * ms shows the toast again and restarts the window.
     */
    private fun configureBackPressHandling() {
        onBackPressedDispatcher.addCallback(
            this,
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    val checkJs = """(function() {
    // 1. Cerrar menú de carpetas / drawer izquierdo de Player si está abierto
    var playerOverlay = document.getElementById('player-left-menu-overlay');
    if (playerOverlay && playerOverlay.style.display !== 'none' && playerOverlay.getAttribute('aria-hidden') === 'false') {
        if (typeof window.closePlayerLeftMenu === 'function') {
            window.closePlayerLeftMenu();
            return 'handled';
        }
    }
    // 2. Cerrar drawer izquierdo de Networks / YouTube si está activo
    var netDrawer = document.getElementById('networks-search-drawer');
    if (netDrawer && netDrawer.classList.contains('active')) {
        if (typeof window.closeNetworksDrawer === 'function') {
            window.closeNetworksDrawer();
            return 'handled';
        }
    }
    // 3. Cerrar drawer nativo derecho de apps si está abierto
    if (typeof window.nativeEdgeMenuOpen !== 'undefined' && window.nativeEdgeMenuOpen) {
        if (typeof window.closeNativeEdgeMenu === 'function') {
            window.closeNativeEdgeMenu();
            return 'handled';
        }
    }
    return 'none';
})();"""
                    webView.evaluateJavascript(checkJs) { result ->
                        if (result != null && result.contains("handled")) {
                            return@evaluateJavascript
                        }
                        
                        val currentTime = System.currentTimeMillis()
                        if (currentTime - backPressedTime < 2000) {
                            finish()
                        } else {
                            backPressedTime = currentTime
                            Toast.makeText(
                                this@MainActivity,
                                "Presiona de nuevo para salir",
                                Toast.LENGTH_SHORT
                            ).show()
                        }
                    }
                }
            }
        )
    }

    /**
     * Counts as connected only if there is an active network advertising INTERNET capability;
     * whether it can actually reach anything is not checked. A missing service, no network,
     * missing capabilities or any exception give false. shouldInterceptRequest calls this for each
     * CDN request and onPageStarted calls it on each navigation.
     */
    private fun isNetworkConnected(): Boolean {
        return try {
            val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as? android.net.ConnectivityManager
                ?: return false
            val network = cm.activeNetwork ?: return false
            val caps = cm.getNetworkCapabilities(network) ?: return false
            caps.hasCapability(android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET)
        } catch (e: Exception) {
            false
        }
    }

    // -------------------------------------------------------------------------
    // Configuración del WebView
    // -------------------------------------------------------------------------
    @SuppressLint("SetJavaScriptEnabled")
    private fun configureWebView() {
        val settings = webView.settings
        settings.javaScriptEnabled = true
        settings.domStorageEnabled = true
        settings.databaseEnabled = true
        settings.allowFileAccess = true
        settings.allowContentAccess = true
        settings.allowFileAccessFromFileURLs = true
        settings.allowUniversalAccessFromFileURLs = true
        settings.mediaPlaybackRequiresUserGesture = false

        // Escala: sin zoom de texto ni controles de zoom
        settings.textZoom = 100
        settings.useWideViewPort = true
        settings.loadWithOverviewMode = false
        settings.setSupportZoom(false)
        settings.builtInZoomControls = false
        settings.displayZoomControls = false
        // Offline, cached copies are used even when stale; online, normal HTTP caching applies.
        // The choice is made again in onPageStarted, because connectivity can change between
        // navigations.
        settings.cacheMode = if (isNetworkConnected()) WebSettings.LOAD_DEFAULT else WebSettings.LOAD_CACHE_ELSE_NETWORK
        // Allows http subresources on any page the WebView loads, whatever the page's own scheme.
        settings.mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW

        // Sin capa de vista adicional para el WebView
        webView.setLayerType(View.LAYER_TYPE_NONE, null)
        // Pre-rasterizing off-screen lets the WebView draw content near the viewport ahead of
        // scrolling, at the cost of memory.
        settings.setOffscreenPreRaster(true)

        // Prioridad del renderer ligada a la app, sin reducirla cuando no es visible
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Ties the renderer's priority to the app's and keeps it even while the WebView is not
            // visible, so background tabs of the page are not starved.
            webView.setRendererPriorityPolicy(
                WebView.RENDERER_PRIORITY_BOUND, /* waivedWhenNotVisible= */ false
            )
        }
        
        // Habilitar CookieManager
        try {
            // Third-party cookies are accepted for this WebView as well; any failure here is
            // ignored and the WebView's default cookie policy remains.
            val cookieManager = CookieManager.getInstance()
            cookieManager.setAcceptCookie(true)
            cookieManager.setAcceptThirdPartyCookies(webView, true)
        } catch (e: Exception) {
            // Ignorar errores de cookies de algunos emuladores/dispositivos
        }
        
        // Escuchar cuando el WebView cambia de tamaño y recalcular las zonas de exclusión
        webView.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ ->
            updateGestureExclusion()
        }
        
        // Ocultar barras de scroll nativas del sistema en el WebView
        webView.isVerticalScrollBarEnabled = false
        webView.isHorizontalScrollBarEnabled = false
        webView.scrollBarStyle = View.SCROLLBARS_INSIDE_OVERLAY
        webView.overScrollMode = View.OVER_SCROLL_NEVER
        // #141414 is painted behind the page, so that colour shows before the first frame of
        // content is drawn.
        webView.setBackgroundColor(Color.parseColor("#141414"))
        
        // Registrar puente nativo (window.AndroidBridge)
        webView.addJavascriptInterface(AndroidNativeBridge(), "AndroidBridge")
        
        webView.webViewClient = object : WebViewClient() {
            // Runs on a WebView background thread, not the UI thread. The rules are tried in
            // order: offline CDN stub, orionfile file, server proxy. Returning null lets the
            // WebView load the request itself.
            override fun shouldInterceptRequest(
                view: WebView,
                request: WebResourceRequest
            ): WebResourceResponse? {
                val url = request.url
                val host = url.host ?: ""

                // ── 1. Scripts/estilos externos sin red ➜ devolver stub ─────────
                val isExternalScript = host.contains("jsdelivr.net") ||
                    host.contains("socket.io") ||
                    host.contains("cdnjs.cloudflare.com") ||
                    host.contains("fonts.googleapis.com") ||
                    host.contains("fonts.gstatic.com")
                if (isExternalScript && !isNetworkConnected()) {
                    // A .css path gets an empty stylesheet; any other path gets a script that
                    // defines window.signalR as an empty object and window.io as a function
                    // returning an object with no-op on and emit, so page code that calls them at
                    // load time finds something to call. For example, a .min.js request offline
                    // becomes the JS stub served as application/javascript.
                    val emptyContent = if (url.path?.endsWith(".css") == true)
                        "/* offline css stub */"
                    else
                        "/* offline js stub */; window.signalR = window.signalR || {}; window.io = window.io || function() { return { on: function(){}, emit: function(){} }; };"
                    val mimeType = if (url.path?.endsWith(".css") == true)
                        "text/css" else "application/javascript"
                    val headers = mapOf("Access-Control-Allow-Origin" to "*")
                    return WebResourceResponse(
                        mimeType, "UTF-8", 200, "OK",
                        headers,
                        ByteArrayInputStream(emptyContent.toByteArray())
                    )
                }

                // ── 2. Archivos compartidos: orionfile:/// ─────────────────────
                //    Permite que <img src="orionfile:///shared/archivo.jpg"> cargue
                //    desde el caché interno de la app.
                //    Si el archivo no existe, la petición sigue el flujo normal.
                if (url.scheme.equals("orionfile", ignoreCase = true)) {
                    // orionfile:///shared/nombre.ext  →  host="" path="/shared/nombre.ext"
                    val relPath = url.path?.removePrefix("/") ?: ""
                    val file = File(cacheDir, relPath)
                    if (isFileInsideDir(file, cacheDir) && file.exists() && file.isFile) {
                        val mime = getMimeTypeFromFileName(file.name)
                        val headers = mapOf(
                            "Access-Control-Allow-Origin" to "*",
                            "Access-Control-Allow-Methods" to "GET, OPTIONS",
                            "Access-Control-Allow-Headers" to "*"
                        )
                        // Encoding is null, so the WebView treats the stream as raw bytes; the
                        // MIME type comes only from the file name's extension.
                        return WebResourceResponse(mime, null, 200, "OK", headers, file.inputStream())
                    }
                }

                // ── 3. Peticiones al servidor local (proxy) ────────────────────
                val port = if (url.port != -1) url.port else 80
                // The active server's host is parsed again for every request, so changes to
                // activeServerUrl take effect on the next request with no cache to invalidate.
                val activeHostForProxy = try {
                    Uri.parse(activeServerUrl).host ?: ""
                } catch (e: Exception) { "" }
                
                val isCustomPortProxy = port == 8000 ||
                    host == "orionbox.local" ||
                    host == "10.0.0.108" ||
                    host.startsWith("10.0.0.") ||
                    host.startsWith("192.168.") ||
                    (activeHostForProxy.isNotEmpty() && host == activeHostForProxy)

                val isSignalRNeg         = url.path?.endsWith("/negotiate") == true

                if (isCustomPortProxy) {
                    // The request body is not available from WebResourceRequest, so POST, PUT and
                    // PATCH are left to the WebView, which sends them with their bodies. The one
                    // exception is the SignalR /negotiate POST, which the proxy sends with an
                    // empty body. GET, DELETE, HEAD and OPTIONS are always proxied. A null from
                    // the proxy (on any error) also falls back to the WebView.
                    val isStateChanging = request.method.equals("POST", ignoreCase = true) ||
                                          request.method.equals("PUT",  ignoreCase = true) ||
                                          request.method.equals("PATCH",ignoreCase = true)
                    // Excepción: negotiate de SignalR sí debe proxiarse aunque sea POST
                    if (isSignalRNeg || !isStateChanging) {
                        val proxyRes = proxyServerRequest(request)
                        if (proxyRes != null) return proxyRes
                    }
                }

                return null
            }
            
            // Injecting at page start lets early page scripts see the flags and the server URL;
            // the injection is repeated in onPageFinished. The style element and the
            // messageHandlers object are guarded by existence checks, so repeated injection does
            // not duplicate them.
            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                settings.cacheMode = if (isNetworkConnected()) WebSettings.LOAD_DEFAULT else WebSettings.LOAD_CACHE_ELSE_NETWORK
                injectNativeCompatibilityBridge()
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                isInitialPageLoaded = true
                injectNativeCompatibilityBridge()
                // La página nueva aún no conoce el estado: se le envía el último conocido
                val knownOnline = lastNotifiedOnlineState == true
                lastNotifiedOnlineState = null
                notifyServerStatus(isOnline = knownOnline, serverURL = activeServerUrl)

                // The field is read and cleared before dispatch, so a second onPageFinished (for
                // example a reload) does not deliver the same payload again.
                val pending = pendingSharedPayloadJson
                pendingSharedPayloadJson = null
                if (pending != null) {
                    dispatchSharedPayloadToWebView(pending)
                }
            }
        }
        
        webView.webChromeClient = object : WebChromeClient() {
            // Only origins with the file scheme or with a host equal to the active server's host
            // get the requested resources; all others are denied. The WebView grant is separate
            // from Android runtime permissions, which solicitarPermisosBase and
            // iniciarEscaneoCamara request.
            override fun onPermissionRequest(request: PermissionRequest) {
                runOnUiThread {
                    // Solo la PWA local (file://) o el servidor activo obtienen cámara y micrófono
                    val origin = request.origin
                    if (origin.scheme == "file" || origin.host == Uri.parse(activeServerUrl).host) {
                        request.grant(request.resources)
                    } else {
                        request.deny()
                    }
                }
            }
            
            // Page console output is logged only when the app is debuggable. Returning true in
            // every case stops the WebView from logging the message itself.
            override fun onConsoleMessage(consoleMessage: ConsoleMessage): Boolean {
                val isDebug = (applicationInfo.flags and android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0
                if (isDebug) {
                    Log.d(
                        "OrionBox_JS",
                        "${consoleMessage.messageLevel()}: ${consoleMessage.message()} -- " +
                        "Línea ${consoleMessage.lineNumber()}"
                    )
                }
                return true
            }

            // Only one chooser can be pending at a time. An earlier unanswered callback gets null
            // (a cancel) before the new one is stored, so the page's earlier file input is not
            // left waiting. Returning true means this activity now owes the callback exactly one
            // answer, which filePickerLauncher or the failure branch below provides.
            override fun onShowFileChooser(
                webView: WebView?,
                filePathCallback: ValueCallback<Array<Uri>>?,
                fileChooserParams: FileChooserParams?
            ): Boolean {
                this@MainActivity.filePathCallback?.onReceiveValue(null)
                this@MainActivity.filePathCallback = filePathCallback
                
                Log.d(TAG, "📂 onShowFileChooser invocado. AcceptTypes: ${fileChooserParams?.acceptTypes?.joinToString()}, Mode: ${fileChooserParams?.mode}")

                // The intent built from the page's accept types is preferred, with multiple
                // selection added when the input allows it. If params is null or createIntent
                // throws, a GET_CONTENT picker for any type with multiple selection is used
                // instead.
                val intent = try {
                    fileChooserParams?.createIntent()?.apply {
                        if (fileChooserParams?.mode == WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE) {
                            putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
                        }
                    } ?: Intent(Intent.ACTION_GET_CONTENT).apply {
                        type = "*/*"
                        addCategory(Intent.CATEGORY_OPENABLE)
                        putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
                    }
                } catch (e: Exception) {
                    Intent(Intent.ACTION_GET_CONTENT).apply {
                        type = "*/*"
                        addCategory(Intent.CATEGORY_OPENABLE)
                        putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
                    }
                }
                
                // If the launch throws, the stored callback is answered with null and cleared, and
                // false tells the WebView that no chooser was shown.
                return try {
                    filePickerLauncher.launch(intent)
                    true
                } catch (e: Exception) {
                    Log.e(TAG, "❌ Error lanzando filePicker: ${e.message}", e)
                    this@MainActivity.filePathCallback?.onReceiveValue(null)
                    this@MainActivity.filePathCallback = null
                    false
                }
            }
        }
    }

    // -------------------------------------------------------------------------
    // Puente de compatibilidad con la versión iOS (emulación de webkit.messageHandlers)
    // -------------------------------------------------------------------------
    private fun injectNativeCompatibilityBridge() {
        val quotedServerUrl = JSONObject.quote(activeServerUrl)
        val script = """
            (function() {
                window.orionIsNativeApp = true;
                window.orionPlatform = 'android';
                window.orionServerUrl = $quotedServerUrl;
                try {
                    localStorage.setItem('orionbox_server_url', $quotedServerUrl);
                } catch (_) {}

                // Fast-path scrolling nativo de Chromium (manteniendo backdrop-filter y glassmorphism intactos)
                if (!document.getElementById('orion-android-perf-turbo')) {
                    var style = document.createElement('style');
                    style.id = 'orion-android-perf-turbo';
                    style.textContent = `
                        *, *::before, *::after {
                            -webkit-tap-highlight-color: transparent !important;
                        }
                        html, body {
                            width: 100% !important;
                            max-width: 100vw !important;
                            overflow-x: hidden !important;
                            -webkit-text-size-adjust: 100% !important;
                            text-size-adjust: 100% !important;
                            overscroll-behavior: none !important;
                            overscroll-behavior-x: none !important;
                            overscroll-behavior-y: none !important;
                            touch-action: pan-y pinch-zoom;
                        }
                    `;
                    if (document.head) {
                        document.head.appendChild(style);
                    } else if (document.documentElement) {
                        document.documentElement.appendChild(style);
                    }
                }

                window.getOrionServerBaseUrl = function() {
                    return $quotedServerUrl;
                };
                window.getOrionServerUrl = function(url) {
                    if (!url || typeof url !== 'string') return url;
                    if (/^https?:\/\//i.test(url) || url.startsWith('data:') || url.startsWith('blob:')) return url;
                    var clean = url.startsWith('/') ? url : '/' + url;
                    return $quotedServerUrl + clean;
                };

                // Si hay contenido compartido pendiente al arrancar, inyectarlo en el contexto JS
                if (!window.__orionPendingSharedContent && ${pendingSharedPayloadJson ?: "null"}) {
                    window.__orionPendingSharedContent = ${pendingSharedPayloadJson ?: "null"};
                }

                // Ocultar teclado automáticamente al presionar Enter en búsquedas/inputs
                document.addEventListener('keydown', function(e) {
                    if (e.key === 'Enter') {
                        var active = document.activeElement;
                        if (active && (active.tagName === 'INPUT' || active.tagName === 'TEXTAREA')) {
                            active.blur();
                            if (window.AndroidBridge && typeof window.AndroidBridge.hideKeyboard === 'function') {
                                window.AndroidBridge.hideKeyboard();
                            }
                        }
                    }
                }, true);

                // Ocultar teclado al tocar fuera de cualquier input
                document.addEventListener('touchstart', function(e) {
                    var active = document.activeElement;
                    if (active && (active.tagName === 'INPUT' || active.tagName === 'TEXTAREA')) {
                        if (e.target !== active && !active.contains(e.target)) {
                            active.blur();
                            if (window.AndroidBridge && typeof window.AndroidBridge.hideKeyboard === 'function') {
                                window.AndroidBridge.hideKeyboard();
                            }
                        }
                    }
                }, { passive: true });

                // Emular webkit.messageHandlers para compatibilidad 1:1 con iOS
                if (!window.webkit) { window.webkit = {}; }
                if (!window.webkit.messageHandlers) {
                    window.webkit.messageHandlers = {
                        clipboardRead: {
                            postMessage: function(msg) {
                                if (window.AndroidBridge) { window.AndroidBridge.clipboardRead(JSON.stringify(msg || {})); }
                            }
                        },
                        nativeShare: {
                            postMessage: function(msg) {
                                if (window.AndroidBridge) { window.AndroidBridge.nativeShare(JSON.stringify(msg || {})); }
                            }
                        },
                        photoPermission: {
                            postMessage: function() {
                                if (window.AndroidBridge) { window.AndroidBridge.photoPermission(); }
                            }
                        },
                        bibleBridge: {
                            postMessage: function(msg) {
                                if (window.AndroidBridge) { window.AndroidBridge.bibleBridge(JSON.stringify(msg || {})); }
                            }
                        },
                        consoleHandler: {
                            postMessage: function(msg) {
                                if (window.AndroidBridge) { window.AndroidBridge.consoleLog(String(msg)); }
                            }
                        }
                    };
                }
            })();
        """.trimIndent()
        // The script is sent without a result callback. Both callers are WebViewClient callbacks,
        // which run on the UI thread that evaluateJavascript requires.
        webView.evaluateJavascript(script, null)
    }

    // -------------------------------------------------------------------------
    // Share Intent — recibir contenido compartido desde otras apps de Android
    // -------------------------------------------------------------------------

    /** Procesa un share intent entrante en segundo plano y entrega el payload al WebView. */
    private fun handleIncomingShareIntent(intent: Intent) {
        // Only SEND and SEND_MULTIPLE are handled. The extra marks the Intent object as consumed,
        // so a second call with the same object (from onCreate and then onNewIntent, for instance)
        // returns here. Copying streams happens on IO, and the result is delivered on Main, where
        // isInitialPageLoaded decides between immediate dispatch and parking it for
        // onPageFinished.
        val action = intent.action ?: return
        if (action != Intent.ACTION_SEND && action != Intent.ACTION_SEND_MULTIPLE) return

        if (intent.getBooleanExtra("orion_share_handled", false)) return
        intent.putExtra("orion_share_handled", true)

        Log.d(TAG, "📥 Recibido share intent: action=$action, type=${intent.type}")

        lifecycleScope.launch(Dispatchers.IO) {
            val payloadJson = processShareIntentToPayload(intent) ?: run {
                Log.w(TAG, "⚠️ No se pudo generar payload desde el share intent")
                return@launch
            }
            Log.d(TAG, "📦 Payload compartido generado: ${payloadJson.take(200)}")
            withContext(Dispatchers.Main) {
                if (isInitialPageLoaded) {
                    dispatchSharedPayloadToWebView(payloadJson)
                } else {
                    pendingSharedPayloadJson = payloadJson
                }
            }
        }
    }

    /**
     * Lee los extras del share intent y devuelve el payload en JSON.
     * Para archivos copia el contenido al directorio cacheDir/shared/,
     * devuelve URLs con el scheme orionfile:/// para que el WebView pueda cargarlos directamente,
     * y file:// como alternativa.
     *
     * Shape del objeto único:
     *   { type, fileName, url, imageUrl, fileUrl, text, sharedUrl? }
     *
     * Shape de múltiples archivos:
     *   { files: [ {type, fileName, url, imageUrl, fileUrl}, … ], text }
     *
     * Shape de texto plano:
     *   { type: "text/plain", text, url?, sharedUrl?, title? }
     */
    private fun processShareIntentToPayload(intent: Intent): String? {
        val action = intent.action ?: return null
        if (action != Intent.ACTION_SEND && action != Intent.ACTION_SEND_MULTIPLE) return null

        // Los archivos compartidos se copian a cacheDir/shared
        val sharedDir = File(cacheDir, "shared").apply { mkdirs() }

        val sharedText = intent.getStringExtra(Intent.EXTRA_TEXT) ?: ""
        val subjectOrTitle = intent.getStringExtra(Intent.EXTRA_TITLE)
            ?: intent.getStringExtra(Intent.EXTRA_SUBJECT) ?: ""
        val combinedText = sharedText.ifEmpty { subjectOrTitle }
        val detectedUrl = extractFirstUrl(combinedText) ?: extractFirstUrl(subjectOrTitle)

        if (action == Intent.ACTION_SEND) {
            // From API 33 the typed getParcelableExtra overload is used; older versions use the
            // deprecated untyped one.
            val streamUri: Uri? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                intent.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)
            } else {
                @Suppress("DEPRECATION") intent.getParcelableExtra(Intent.EXTRA_STREAM)
            }

            if (streamUri != null) {
                var originalName = getFileNameFromUri(streamUri)
                // For a single item, the intent's declared type is trusted first, then the content
                // resolver's type, then a guess from the file name's extension.
                val mimeType = intent.type
                    ?: contentResolver.getType(streamUri)
                    ?: getMimeTypeFromFileName(originalName)

                // Sin extensión en el nombre: deducirla del MIME type
                if (!originalName.contains(".")) {
                    originalName += when {
                        mimeType.contains("jpeg") || mimeType.contains("jpg") -> ".jpg"
                        mimeType.contains("png") -> ".png"
                        mimeType.contains("webp") -> ".webp"
                        mimeType.contains("gif") -> ".gif"
                        mimeType.contains("mp4") -> ".mp4"
                        mimeType.contains("quicktime") || mimeType.contains("mov") -> ".mov"
                        mimeType.contains("pdf") -> ".pdf"
                        mimeType.contains("powerpoint") || mimeType.contains("presentation") -> ".pptx"
                        mimeType.contains("audio") || mimeType.contains("mp3") -> ".mp3"
                        else -> ""
                    }
                }

                // A millisecond timestamp is prefixed so that sharing a second file with the same
                // display name does not overwrite the copy of the first one in shared/.
                val safeName = "${System.currentTimeMillis()}_$originalName"
                val destFile = File(sharedDir, safeName)
                
                try {
                    // Failing to copy the only item gives up on the whole share and returns null.
                    contentResolver.openInputStream(streamUri)?.use { input ->
                        destFile.outputStream().use { output -> input.copyTo(output) }
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "Error copiando archivo compartido: ${e.message}", e)
                    return null
                }

                // URL principal usa orionfile:/// → WebView carga desde cacheDir/shared/<safeName>
                val nativeOrionUrl = "orionfile:///shared/$safeName"
                val fileUrl = "file://${destFile.absolutePath}"
                
                val obj = JSONObject().apply {
                    put("type", mimeType)
                    put("fileName", originalName)
                    put("url", nativeOrionUrl)
                    put("imageUrl", nativeOrionUrl)
                    put("fileUrl", fileUrl)
                    put("text", combinedText)
                    if (!detectedUrl.isNullOrBlank()) put("sharedUrl", detectedUrl)
                }
                return obj.toString()
            } else {
                // A text share with neither text nor a URL yields no payload. A title is added
                // only when it is non-blank, differs from the text and does not itself start with
                // http.
                if (combinedText.isBlank() && detectedUrl.isNullOrBlank()) return null
                val obj = JSONObject().apply {
                    put("type", "text/plain")
                    put("text", combinedText)
                    if (!detectedUrl.isNullOrBlank()) {
                        put("url", detectedUrl)
                        put("sharedUrl", detectedUrl)
                    }
                    if (subjectOrTitle.isNotBlank() && subjectOrTitle != combinedText && !subjectOrTitle.startsWith("http")) {
                        put("title", subjectOrTitle)
                    }
                }
                return obj.toString()
            }
        }

        // ACTION_SEND_MULTIPLE — varios archivos compartidos a la vez
        if (action == Intent.ACTION_SEND_MULTIPLE) {
            // As for a single item, the typed overload is used from API 33 on, and an absent or
            // empty list means there is nothing to deliver.
            val streamUris: ArrayList<Uri>? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri::class.java)
            } else {
                @Suppress("DEPRECATION") intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM)
            }
            if (streamUris.isNullOrEmpty()) return null

            val filesArray = JSONArray()
            for (uri in streamUris) {
                var originalName = getFileNameFromUri(uri)
                // Each item's own type from the resolver comes first here; the intent type, which
                // in a multi-share covers the whole set, is only a fallback.
                val mimeType = contentResolver.getType(uri)
                    ?: intent.type
                    ?: getMimeTypeFromFileName(originalName)

                // Sin extensión en el nombre: deducirla del MIME type
                if (!originalName.contains(".")) {
                    originalName += when {
                        mimeType.contains("jpeg") || mimeType.contains("jpg") -> ".jpg"
                        mimeType.contains("png") -> ".png"
                        mimeType.contains("webp") -> ".webp"
                        mimeType.contains("gif") -> ".gif"
                        mimeType.contains("mp4") -> ".mp4"
                        mimeType.contains("quicktime") || mimeType.contains("mov") -> ".mov"
                        mimeType.contains("pdf") -> ".pdf"
                        mimeType.contains("powerpoint") || mimeType.contains("presentation") -> ".pptx"
                        mimeType.contains("audio") || mimeType.contains("mp3") -> ".mp3"
                        else -> ""
                    }
                }

                val safeName = "${System.currentTimeMillis()}_$originalName"
                val destFile = File(sharedDir, safeName)
                try {
                    contentResolver.openInputStream(uri)?.use { input ->
                        destFile.outputStream().use { output -> input.copyTo(output) }
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "Error copiando elemento compartido múltiple: ${e.message}", e)
                    // A failed copy skips only that item; the others still make it into the files
                    // array.
                    continue
                }

                val nativeOrionUrl = "orionfile:///shared/$safeName"
                val fileUrl = "file://${destFile.absolutePath}"
                
                filesArray.put(
                    JSONObject().apply {
                        put("type", mimeType)
                        put("fileName", originalName)
                        put("url", nativeOrionUrl)
                        put("imageUrl", nativeOrionUrl)
                        put("fileUrl", fileUrl)
                    }
                )
            }

            // If every copy failed, no payload is produced at all.
            if (filesArray.length() == 0) return null
            val obj = JSONObject().apply {
                put("files", filesArray)
                put("text", combinedText)
            }
            return obj.toString()
        }

        return null
    }

    /** Inyecta el payload al WebView y lo entrega al manejador JS disponible. */
    internal fun dispatchSharedPayloadToWebView(payloadJson: String) {
        // The pending field is cleared first so that onPageFinished or the next injection does not
        // deliver the payload a second time. In the page, the payload is stored on
        // window.__orionPendingSharedContent and then handed to the first handler that exists;
        // with neither defined, an orion:shared-content-pending event is sent instead. payloadJson
        // is inserted as a JS literal, so it must be JSON produced by JSONObject.
        pendingSharedPayloadJson = null
        val script = """
            (function() {
                try {
                    var payload = $payloadJson;
                    console.log('[OrionNative] Inyectando contenido compartido:', payload);
                    window.__orionPendingSharedContent = payload;
                    if (typeof window.orionReceiveSharedContent === 'function') {
                        window.orionReceiveSharedContent(payload);
                    } else if (typeof window.handleSharedContent === 'function') {
                        window.handleSharedContent(payload);
                    } else {
                        window.dispatchEvent(new CustomEvent('orion:shared-content-pending', { detail: payload }));
                    }
                } catch(e) {
                    console.error('[OrionNative] Error procesando payload compartido:', e);
                }
            })();
        """.trimIndent()
        // runOnUiThread lets this method be called from any thread, as the bridge and coroutine
        // callers need.
        runOnUiThread {
            webView.evaluateJavascript(script) { res ->
                Log.d(TAG, "📡 dispatchSharedPayloadToWebView evaluado: $res")
            }
        }
    }

    /** Obtiene el nombre de archivo desde el ContentResolver del URI compartido. */
    private fun getFileNameFromUri(uri: Uri): String {
        // The display name comes from the provider's OpenableColumns. Query failures are ignored,
        // and a blank name falls back to the URI's last path segment and then to a generated
        // shared_file_<millis> name.
        var name: String? = null
        try {
            contentResolver.query(uri, arrayOf(android.provider.OpenableColumns.DISPLAY_NAME), null, null, null)
                ?.use { cursor ->
                    val idx = cursor.getColumnIndex(android.provider.OpenableColumns.DISPLAY_NAME)
                    if (idx != -1 && cursor.moveToFirst()) name = cursor.getString(idx)
                }
        } catch (_: Exception) {}
        val displayName = name
        return if (displayName.isNullOrBlank()) {
            uri.lastPathSegment ?: "shared_file_${System.currentTimeMillis()}"
        } else {
            displayName
        }
    }

    /** Comprueba que la ruta canónica del archivo quede dentro del directorio base. */
    private fun isFileInsideDir(file: File, baseDir: File): Boolean {
        // Canonical paths resolve ".." and symbolic links before the comparison. Appending the
        // separator keeps sibling folders that share a prefix out: with base /d/cache, /d/cache2/a
        // gives false and /d/cache/shared/a gives true. Any IOException or other exception counts
        // as outside.
        return try {
            val basePath = baseDir.canonicalPath
            val filePath = file.canonicalPath
            filePath == basePath || filePath.startsWith(basePath + File.separator)
        } catch (e: Exception) {
            false
        }
    }

    /** Deduce MIME type por extensión de nombre (fallback cuando el ContentResolver falla). */
    private fun getMimeTypeFromFileName(name: String): String {
        // Matching is case-insensitive and purely by suffix; unknown extensions, including a name
        // without one, give application/octet-stream.
        val lower = name.lowercase()
        return when {
            lower.endsWith(".jpg") || lower.endsWith(".jpeg") -> "image/jpeg"
            lower.endsWith(".png")  -> "image/png"
            lower.endsWith(".webp") -> "image/webp"
            lower.endsWith(".gif")  -> "image/gif"
            lower.endsWith(".mp4")  -> "video/mp4"
            lower.endsWith(".mov")  -> "video/quicktime"
            lower.endsWith(".mkv")  -> "video/x-matroska"
            lower.endsWith(".webm") -> "video/webm"
            lower.endsWith(".mp3")  -> "audio/mpeg"
            lower.endsWith(".wav")  -> "audio/wav"
            lower.endsWith(".ogg")  -> "audio/ogg"
            lower.endsWith(".pdf")  -> "application/pdf"
            lower.endsWith(".pptx") -> "application/vnd.openxmlformats-officedocument.presentationml.presentation"
            lower.endsWith(".ppt") -> "application/vnd.ms-powerpoint"
            else -> "application/octet-stream"
        }
    }

    /** Extrae el primer URL http:// o https:// de un bloque de texto. */
    private fun extractFirstUrl(text: String?): String? {
        if (text.isNullOrBlank()) return null
        val regex = Regex("""https?://[^\s]+""")
        val match = regex.find(text) ?: return null
        // Quitar caracteres finales no deseados (puntuación, paréntesis de cierre, etc.)
        return match.value.trimEnd('.', ';', ':', '!', '?', ')', ']', '>', ',')
    }

    // Descubrimiento del servidor: actualiza la URL activa y notifica a la PWA
    internal fun startServerDiscovery() {
        // Before setupOnCreate has created it (a cold start from a shortcut), setupOnCreate starts it.
        if (!::discovery.isInitialized) return
        discovery.startDiscovery { isOnline, foundUrl ->
            val prevUrl = activeServerUrl
            val prevStatus = lastNotifiedOnlineState
            activeServerUrl = foundUrl
            notifyServerStatus(isOnline, foundUrl)
            
            // Activar inmediatamente la actualización de PWA OTA al estar en línea
            if (isOnline && (prevUrl != foundUrl || prevStatus != isOnline)) {
                updateManager.syncUpdatesFromServer(foundUrl)
            }
        }
    }

    /** Proxy nativo para enrutar peticiones al servidor, evitar CORS y sostener streams (SSE) */
    private fun proxyServerRequest(
        request: WebResourceRequest,
        targetUrlString: String? = null
    ): WebResourceResponse? {
        // Obtener URL destino, sustituyendo orionbox.local por el servidor activo
        var urlStr = targetUrlString ?: request.url.toString()
        if (targetUrlString == null && urlStr.contains("orionbox.local", ignoreCase = true) && activeServerUrl.isNotEmpty() && !activeServerUrl.contains("orionbox.local")) {
            val activeUri = Uri.parse(activeServerUrl)
            val targetHostPort = if (activeUri.port != -1) "${activeUri.host}:${activeUri.port}" else activeUri.host ?: ""
            if (targetHostPort.isNotEmpty()) {
                urlStr = urlStr.replace("orionbox.local:8000", targetHostPort, ignoreCase = true)
                             .replace("orionbox.local", targetHostPort, ignoreCase = true)
            }
        }
        val url = Uri.parse(urlStr)

        // The browser's own Origin and requested headers are echoed back when present. Without
        // them, the origin becomes "*" and the allowed headers fall back to a fixed list that
        // covers SignalR's headers.
        val origin = request.requestHeaders?.entries
            ?.firstOrNull { it.key.equals("Origin", ignoreCase = true) }?.value
            ?: "*"
        val reqHeaders = request.requestHeaders?.entries
            ?.firstOrNull { it.key.equals("Access-Control-Request-Headers", ignoreCase = true) }?.value
            ?: "x-signalr-user-agent, x-requested-with, content-type, authorization, accept, origin"
        
        // 1. Manejo de peticiones Preflight CORS (OPTIONS) — respuesta instantánea sin red
        if (request.method.equals("OPTIONS", ignoreCase = true)) {
            val headers = mapOf(
                "Access-Control-Allow-Origin"      to origin,
                "Access-Control-Allow-Methods"     to "GET, POST, PUT, DELETE, OPTIONS, HEAD",
                "Access-Control-Allow-Headers"     to reqHeaders,
                "Access-Control-Allow-Credentials" to "true",
                "Access-Control-Max-Age"           to "86400"
            )
            return WebResourceResponse("text/plain", "UTF-8", 200, "OK", headers, ByteArrayInputStream(ByteArray(0)))
        }

        return try {
            // A new connection is opened for each request; its input stream is handed to the
            // WebView below, so it is not disconnected here.
            val connection = URL(urlStr).openConnection() as HttpURLConnection
            connection.requestMethod = request.method
            
            // 2. Detectar Streaming de Eventos (SSE) basándonos en el endpoint o la cabecera Accept del cliente
            val isSseStream = url.path?.contains("notifications") == true ||
                              request.requestHeaders?.get("Accept")?.contains("text/event-stream") == true
            
            // Timeouts: sin límite de lectura para SSE
            if (isSseStream) {
                connection.connectTimeout = 5000
                // A read timeout of 0 means wait indefinitely, so an event stream can stay idle
                // without being closed; ordinary requests fail after 15 s without data.
                connection.readTimeout = 0 // 0 = infinito/larga duración para bloquear y emitir los eventos
                connection.useCaches = false
            } else {
                connection.connectTimeout = 5000
                connection.readTimeout = 15000
                connection.useCaches = true
            }
            
            // El cuerpo no está disponible en WebResourceRequest: los POST se envían con longitud 0
            if (request.method.equals("POST", ignoreCase = true)) {
                connection.doOutput = true
                // The only POST that reaches this point is the SignalR negotiate call, which the
                // server receives with a zero-length body.
                connection.setFixedLengthStreamingMode(0)
            }
            
            // Copiar cabeceras de entrada originadas por JS / SignalR
            request.requestHeaders?.forEach { (key, value) ->
                if (!key.equals("Host", ignoreCase = true)) {
                    // Host is skipped because HttpURLConnection derives it from the rewritten URL;
                    // copying the original would send orionbox.local to the real server.
                    connection.setRequestProperty(key, value)
                }
            }
            connection.instanceFollowRedirects = true
            
            // Reading responseCode sends the request. A connection failure throws here, and the
            // catch below turns it into a null result.
            val statusCode = connection.responseCode
            val statusMessage = connection.responseMessage ?: "OK"
            
            // Extraer cabeceras reales del servidor desde la conexión HTTP local
            val headers = mutableMapOf<String, String>()
            // headerFields includes a null key for the status line, which is skipped; repeated
            // headers are merged with ", ".
            for ((key, values) in connection.headerFields) {
                if (key != null && values != null) {
                    headers[key] = values.joinToString(", ")
                }
            }
            
            // Sobreescribir / asegurar cabeceras CORS esenciales
            headers["Access-Control-Allow-Origin"]      = origin
            headers["Access-Control-Allow-Methods"]     = "GET, POST, PUT, DELETE, OPTIONS, HEAD"
            headers["Access-Control-Allow-Headers"]     = reqHeaders
            headers["Access-Control-Allow-Credentials"] = "true"
            
            // Codes 2xx and 3xx stream the body; any other status streams the error body, or an
            // empty one if the server sent none.
            val inputStream = if (statusCode in 200..399) {
                connection.inputStream
            } else {
                connection.errorStream ?: ByteArrayInputStream(ByteArray(0))
            }
            
            // Parameters are split off: "application/json; charset=ISO-8859-1" gives MIME
            // application/json and encoding ISO-8859-1. An SSE stream keeps text/event-stream as
            // its MIME type even when the server adds parameters.
            val rawContentType = connection.contentType ?: (if (isSseStream) "text/event-stream" else "application/octet-stream")
            var mimeType = if (isSseStream) "text/event-stream" else rawContentType
            var encoding: String? = null
            
            // Desglosar MIME Type y charset
            if (rawContentType.contains(";")) {
                val parts = rawContentType.split(";")
                if (!isSseStream) mimeType = parts[0].trim() // Mantener text/event-stream íntegro
                for (part in parts) {
                    if (part.trim().startsWith("charset=", ignoreCase = true)) {
                        encoding = part.trim().substring(8).trim()
                    }
                }
            }

            val lowerMime = mimeType.lowercase()
            // Text types get an encoding (UTF-8 when none was given), binary ones get null.
            // Special types take precedence: image/svg+xml contains "xml" but starts with image/,
            // so it is served with no charset.
            val isText = lowerMime.startsWith("text/") || listOf("json", "javascript", "xml", "html", "css").any { lowerMime.contains(it) }
            val isSpecialMime = lowerMime == "application/pdf" || lowerMime.startsWith("image/") || lowerMime.startsWith("audio/") || lowerMime.startsWith("video/") || lowerMime.startsWith("font/") || lowerMime == "application/octet-stream"
            
            if (isText && !isSpecialMime) {
                if (encoding == null) {
                    encoding = "UTF-8" // Forzar UTF-8 en JS, JSON, XML y CSS
                }
            } else {
                encoding = null // Para archivos binarios (video, audio, imágenes, documentos) se omite el charset
            }
            
            if (lowerMime.startsWith("image/")) {
                headers["Cache-Control"] = "public, max-age=86400" // Cachear imágenes un día
            }
            
            // For SSE, Content-Type, Cache-Control and Connection are forced so that the WebView
            // keeps the stream open and does not cache it.
            if (isSseStream) {
                headers["Content-Type"] = "text/event-stream; charset=utf-8"
                headers["Cache-Control"] = "no-cache"
                headers["Connection"] = "keep-alive"
            }
            
            // Enviar la respuesta del servidor al WebView
            WebResourceResponse(
                mimeType,
                encoding,
                statusCode,
                statusMessage,
                headers,
                inputStream
            )
        } catch (e: Exception) {
            Log.w(TAG, "Proxy error for $url: ${e.message}")
            // Returning null hands the request back to the WebView, which then tries to load it
            // directly.
            null // Con null el WebView carga la petición por su cuenta
        }
    }

    /** Notifica al JS de la PWA el estado del servidor. */
    private var lastNotifiedServerUrl: String? = null
    /**
     * Both start null, so the first notifyServerStatus call always passes the duplicate check;
     * onPageFinished and startServerDiscovery also read the online state.
     */
    private var lastNotifiedOnlineState: Boolean? = null

    /**
     * Calls that repeat the last URL and state are dropped. The fields are updated on the calling
     * thread before the script is posted to the UI thread. The page gets the flags, a new
     * getOrionServerBaseUrl, the URL in localStorage, and an orion:server-status-changed event;
     * isOnline is inserted as the literal true or false.
     */
    private fun notifyServerStatus(isOnline: Boolean, serverURL: String) {
        // Evitar spam masivo de eventos si la URL y el estado no cambiaron
        if (lastNotifiedOnlineState == isOnline && lastNotifiedServerUrl == serverURL) {
            return
        }
        lastNotifiedOnlineState = isOnline
        lastNotifiedServerUrl = serverURL
        
        runOnUiThread {
            Log.d(TAG, "Notificando a la PWA estado del servidor: online=$isOnline ($serverURL)")
            val quotedUrl = JSONObject.quote(serverURL)
            val script = """
                (function() {
                    window.orionServerOnline = $isOnline;
                    window.orionServerUrl = $quotedUrl;
                    window.getOrionServerBaseUrl = function() { return $quotedUrl; };
                    try {
                        localStorage.setItem('orionbox_server_url', $quotedUrl);
                    } catch (_) {}
                    window.dispatchEvent(new CustomEvent('orion:server-status-changed', {
                        detail: { online: $isOnline, serverUrl: $quotedUrl }
                    }));
                })();
            """.trimIndent()
            webView.evaluateJavascript(script, null)
        }
    }

    /**
     * Posting defers the read of width and height until after the current layout pass. The band is
     * 200 dp capped at the view height, 56 dp wide on each side. At density 2 with a 1600 px tall
     * view: band 400, width 112, topY 600, botY 1000. Unlike updateSystemGestureExclusion, there
     * is no dirty check, so the rects are set on every layout change.
     */
    private fun updateGestureExclusion() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return
        webView.post {
            val w = webView.width
            val h = webView.height
            if (w <= 0 || h <= 0) return@post
            val density = resources.displayMetrics.density
            val screenHeightExc = (200 * density).toInt().coerceAtMost(h)   // 200dp, sin superar la altura visible
            val exclWidth = (56 * density).toInt()
            val topY = (h - screenHeightExc) / 2
            val botY = topY + screenHeightExc
            val rightRect = Rect(w - exclWidth, topY, w, botY)
            val leftRect  = Rect(0,             topY, exclWidth, botY)
            try {
                webView.systemGestureExclusionRects = listOf(leftRect, rightRect)
            } catch (_: Exception) {}
        }
    }

    /** Solicitar cámara y medios multimedia de forma proactiva (solo 1 vez) */
    internal fun solicitarPermisosBase() {
        // The flag lives in orion_app_prefs and is written only when something is actually
        // requested. If everything is already granted, the flag stays false and later calls check
        // again. Once a request is made, it is never repeated, even if the user dismissed it.
        val prefs = getSharedPreferences("orion_app_prefs", Context.MODE_PRIVATE)
        if (prefs.getBoolean("base_permissions_requested", false)) {
            return // Ya se preguntó previamente
        }
        
        val permissionsToRequest = mutableListOf<String>()
        
        // Cámara
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            permissionsToRequest.add(Manifest.permission.CAMERA)
        }
        
        // Medios Android 13+ / ≤ Android 12
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_MEDIA_IMAGES) != PackageManager.PERMISSION_GRANTED) {
                permissionsToRequest.add(Manifest.permission.READ_MEDIA_IMAGES)
            }
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_MEDIA_VIDEO) != PackageManager.PERMISSION_GRANTED) {
                permissionsToRequest.add(Manifest.permission.READ_MEDIA_VIDEO)
            }
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_MEDIA_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                permissionsToRequest.add(Manifest.permission.READ_MEDIA_AUDIO)
            }
        } else {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                permissionsToRequest.add(Manifest.permission.READ_EXTERNAL_STORAGE)
            }
        }
        
        if (permissionsToRequest.isNotEmpty()) {
            prefs.edit().putBoolean("base_permissions_requested", true).apply()
            requestPermissionLauncher.launch(permissionsToRequest.toTypedArray())
        }
    }

    /**
     * Registered as a property initializer, so it exists before the activity starts, as
     * registerForActivityResult requires. The same launcher serves solicitarPermisosBase and
     * iniciarEscaneoCamara; the result is only logged.
     */
    private val requestPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { permissions ->
        val cameraGranted = permissions[Manifest.permission.CAMERA] ?: false
        Log.d(TAG, "Permiso de cámara: $cameraGranted")
    }

    /**
     * Set by onShowFileChooser and cleared as soon as it has been answered, so at most one WebView
     * chooser callback is pending at any time.
     */
    private var filePathCallback: ValueCallback<Array<Uri>>? = null
    
    /**
     * Multiple selections come in clipData, where items without a URI are skipped and an empty
     * list becomes null. A single selection comes in data. Anything else goes through
     * FileChooserParams.parseResult. A cancel or missing data gives null, which the WebView treats
     * as no file chosen.
     */
    private val filePickerLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result: ActivityResult ->
        if (filePathCallback != null) {
            val uris = if (result.resultCode == Activity.RESULT_OK && result.data != null) {
                val data = result.data
                val clipData = data?.clipData
                if (clipData != null) {
                    val uriList = mutableListOf<Uri>()
                    for (i in 0 until clipData.itemCount) {
                        clipData.getItemAt(i).uri?.let { uriList.add(it) }
                    }
                    if (uriList.isNotEmpty()) uriList.toTypedArray() else null
                } else {
                    val singleUri = data?.data
                    if (singleUri != null) arrayOf(singleUri) else WebChromeClient.FileChooserParams.parseResult(result.resultCode, result.data)
                }
            } else null
            
            Log.d(TAG, "📁 filePickerLauncher resultado: resultCode=${result.resultCode}, uris=${uris?.size ?: 0}")
            filePathCallback?.onReceiveValue(uris)
            filePathCallback = null
        }
    }

    // Acciones de los atajos del ícono de la app
    private fun handleShortcutIntent(intent: Intent?) {
        // Intents with other actions, including MAIN and the SEND actions, reach no branch and do
        // nothing here.
        val action = intent?.action ?: return
        Log.d(TAG, "⚡ Shortcut Intent recibido: $action")
        
        when (action) {
            "com.fenrira.orionbox.ACTION_SWITCH_MODE" -> {
                toggleConnectionMode()
            }
            "com.fenrira.orionbox.ACTION_CHANGE_ICON" -> {
                showIconColorSelectionDialog()
            }
            "com.fenrira.orionbox.ACTION_MANUAL_IP" -> {
                showManualUrlInputDialog()
            }
            "com.fenrira.orionbox.ACTION_SCAN_QR" -> {
                showQrScannerOrManualDialog()
            }
        }
    }

    private fun toggleConnectionMode() {
        // Connection settings live in orionbox_prefs, a different file from orion_app_prefs used
        // for the permission flag.
        val prefs = getSharedPreferences("orionbox_prefs", Context.MODE_PRIVATE)
        val mode = prefs.getString("connection_mode", "LOCAL") ?: "LOCAL"
        val savedOnlineUrl = prefs.getString("online_server_url", "") ?: ""
        
        if (mode == "LOCAL") {
            if (savedOnlineUrl.isEmpty()) {
                Toast.makeText(this, "Modo Nube: Ingresa o escanea la URL del servidor Online", Toast.LENGTH_LONG).show()
                showQrScannerOrManualDialog()
            } else {
                prefs.edit().putString("connection_mode", "ONLINE").apply()
                activeServerUrl = savedOnlineUrl
                notifyServerStatus(true, savedOnlineUrl)
                Toast.makeText(this, "🟢 Modo Nube Activado: $savedOnlineUrl", Toast.LENGTH_SHORT).show()
            }
        } else {
            prefs.edit().putString("connection_mode", "LOCAL").apply()
            val lastLocal = prefs.getString("last_server_url", "http://10.0.0.108:8000") ?: "http://10.0.0.108:8000"
            activeServerUrl = lastLocal
            notifyServerStatus(true, lastLocal)
            Toast.makeText(this, "🏠 Modo Red Local Activado", Toast.LENGTH_SHORT).show()
            startServerDiscovery()
        }
    }

    /**
     * The field is prefilled with the URL saved for the current mode.
     */
    private fun showManualUrlInputDialog() {
        val prefs = getSharedPreferences("orionbox_prefs", Context.MODE_PRIVATE)
        val mode = prefs.getString("connection_mode", "LOCAL") ?: "LOCAL"
        val lastOnline = prefs.getString("online_server_url", "https://server.example") ?: "https://server.example"
        val lastLocal = prefs.getString("last_server_url", "http://10.0.0.108:8000") ?: "http://10.0.0.108:8000"
        
        val editText = EditText(this).apply {
            setText(if (mode == "ONLINE") lastOnline else lastLocal)
            hint = "http://192.168.1.100:8000 o https://servidor.com"
            setPadding(48, 32, 48, 32)
        }
        
        AlertDialog.Builder(this)
            .setTitle("🌐 Ingresar IP / URL Manual")
            .setMessage("Modo actual: $mode\n\nIngresa la dirección IP local o URL Nube de tu servidor OrionBox:")
            .setView(editText)
            .setPositiveButton("Guardar y Conectar") { dialog, _ ->
                dialog.dismiss()
                val input = editText.text.toString().trim()
                if (input.isNotEmpty()) {
                    val cleanUrl = if (input.startsWith("http://") || input.startsWith("https://")) {
                        input
                    } else {
                        "http://$input"
                    }
                    // Aseguramos que tenga puerto si es IP local
                    val finalUrl = if (!cleanUrl.substringAfter("://").contains(":") && !cleanUrl.startsWith("https://")) {
                        "$cleanUrl:8000"
                    } else cleanUrl
                    
                    // The check is a plain substring test anywhere in the URL, and any https URL
                    // counts as online; whichever kind matches also switches connection_mode to
                    // it.
                    if (!finalUrl.startsWith("https://") && (finalUrl.contains("192.168.") || finalUrl.contains("10.0.") || finalUrl.contains("localhost") || finalUrl.contains("127.0.0.1"))) {
                        prefs.edit().putString("last_server_url", finalUrl).putString("connection_mode", "LOCAL").apply()
                        Toast.makeText(this, "🏠 Servidor Local guardado: $finalUrl", Toast.LENGTH_SHORT).show()
                    } else {
                        prefs.edit().putString("online_server_url", finalUrl).putString("connection_mode", "ONLINE").apply()
                        Toast.makeText(this, "🟢 Servidor Nube guardado: $finalUrl", Toast.LENGTH_SHORT).show()
                    }
                    activeServerUrl = finalUrl
                    notifyServerStatus(true, finalUrl)
                }
            }
            .setNegativeButton("Cancelar", null)
            .show()
    }

    private fun showQrScannerOrManualDialog() {
        val options = arrayOf("Escanear Código QR con Cámara", "Ingresar URL / IP Manualmente")
        AlertDialog.Builder(this)
            .setTitle("📷 Conectar Servidor Nube / QR")
            .setItems(options) { dialog, which ->
                dialog.dismiss()
                // which is the index into options: 0 starts the camera path, and any other choice
                // opens the manual dialog.
                if (which == 0) {
                    iniciarEscaneoCamara()
                } else {
                    showManualUrlInputDialog()
                }
            }
            .setNegativeButton("Cancelar", null)
            .show()
    }

    private fun iniciarEscaneoCamara() {
        // En Android 6+ se requieren permisos en tiempo de ejecución
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            // Without camera permission, only the request is made; the dialog does not open, so
            // the user has to start the scan again after granting it.
            requestPermissionLauncher.launch(arrayOf(Manifest.permission.CAMERA))
            Toast.makeText(this, "Permiso de cámara necesario para escanear QR", Toast.LENGTH_SHORT).show()
            return
        }
        
        // Diálogo para pegar la URL leída del QR
        val editText = EditText(this).apply {
            hint = "Pega o escanea la URL del QR aquí"
            setPadding(48, 32, 48, 32)
        }
        
        AlertDialog.Builder(this)
            .setTitle("📷 Escáner de QR / Cámara")
            .setMessage("Escanea o pega la URL del servidor QR:")
            .setView(editText)
            .setPositiveButton("Guardar Servidor") { dialog, _ ->
                dialog.dismiss()
                val url = editText.text.toString().trim()
                if (url.isNotEmpty()) {
                    val finalUrl = if (url.startsWith("http://") || url.startsWith("https://")) url else "https://$url"
                    val prefs = getSharedPreferences("orionbox_prefs", Context.MODE_PRIVATE)
                    prefs.edit().putString("online_server_url", finalUrl).putString("connection_mode", "ONLINE").apply()
                    activeServerUrl = finalUrl
                    notifyServerStatus(true, finalUrl)
                    Toast.makeText(this, "✅ Servidor QR Guardado: $finalUrl", Toast.LENGTH_SHORT).show()
                }
            }
            .setNegativeButton("Ingresar IP Manual") { dialog, _ ->
                dialog.dismiss()
                showManualUrlInputDialog()
            }
            .show()
    }

    private fun showIconColorSelectionDialog() {
        val colors = arrayOf("Azul Clásico", "Rojo Pasión", "Dorado Premium", "Verde Esmeralda", "Oscuro Noche")
        AlertDialog.Builder(this)
            .setTitle("🎨 Cambiar Color del Ícono APK")
            .setItems(colors) { dialog, which ->
                dialog.dismiss()
                // which indexes colors, so the toast names the entry that was tapped.
                val selected = colors[which]
                Toast.makeText(this, "🎨 Tema de ícono seleccionado: $selected", Toast.LENGTH_SHORT).show()
            }
            .setNegativeButton("Cerrar", null)
            .show()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Destruida antes de que setupOnCreate la creara: no hay nada que liberar
        if (::discovery.isInitialized) discovery.release()
    }

    // ──────────────────────────────────────────────────────────────────────────
    // AndroidNativeBridge — JavascriptInterface
    //
    // Métodos expuestos a JS (window.AndroidBridge.*):
    //   consoleLog(msg)
    //   clipboardRead(payloadJson)
    //   nativeShare(payloadJson)
    //   photoPermission()
    //   bibleBridge(payloadJson)
    //   httpRequest(urlString, method, headersJson, body)  → JSON String {status, statusText, body, headers, ok}
    //   uploadMultipart(urlString, headersJson, fieldsJson, filesJson) → JSON String {status, statusText, body, headers, ok}
    //   clearPendingShare()
    //   readSharedFileAsBase64(pathOrUrl) → Base64 String
    // ──────────────────────────────────────────────────────────────────────────
    inner class AndroidNativeBridge {

        // ── Console ────────────────────────────────────────────────────────────
        @JavascriptInterface
        fun consoleLog(msg: String) {
            // JS console text is logged under its own tag, separate from the activity's TAG.
            Log.d("OrionBox_JS", msg)
        }

        // ── Clipboard ──────────────────────────────────────────────────────────
        @JavascriptInterface
        fun clipboardRead(payloadJson: String = "") {
            // Bridge methods run on a WebView background thread. Anything that touches views or
            // calls evaluateJavascript is posted with runOnUiThread. Only the first clip item's
            // text is used, an empty clipboard sends an empty string, and the text is JSON-quoted
            // before it goes into the callback call.
            runOnUiThread {
                try {
                    val cb = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                    val text = if (cb.hasPrimaryClip()) {
                        cb.primaryClip?.getItemAt(0)?.text?.toString() ?: ""
                    } else ""
                    val escaped = JSONObject.quote(text)
                    val js = """
                        if (typeof window.orionReceiveClipboard === 'function') {
                            window.orionReceiveClipboard({ text: $escaped });
                        }
                    """.trimIndent()
                    webView.evaluateJavascript(js, null)
                } catch (e: Exception) {
                    Log.e(TAG, "Error leyendo portapapeles", e)
                }
            }
        }

        // ── Share nativo ───────────────────────────────────────────────────────
        @JavascriptInterface
        fun nativeShare(payloadJson: String) {
            runOnUiThread {
                try {
                    // The share text is taken from the JSON "text" field, falling back to the raw
                    // payload. '{"text":"hola"}' shares hola; '{"url":"x"}' or '{"text":""}'
                    // shares the whole JSON string; "hola", which is not JSON, is shared as it is.
                    val text = (try { JSONObject(payloadJson).optString("text", payloadJson) } catch (_: JSONException) { payloadJson })
                        .ifEmpty { payloadJson }
                    val intent = Intent().apply {
                        action = Intent.ACTION_SEND
                        putExtra(Intent.EXTRA_TEXT, text)
                        type = "text/plain"
                    }
                    startActivity(Intent.createChooser(intent, "Compartir con"))
                } catch (e: Exception) {
                    Log.e(TAG, "Error en nativeShare", e)
                }
            }
        }

        // ── Clear pending share ────────────────────────────────────────────────
        @JavascriptInterface
        fun clearPendingShare() {
            // Runs on the bridge thread and only clears the field; a dispatch already posted to
            // the UI thread still runs.
            pendingSharedPayloadJson = null
        }

        // ── Leer archivo compartido como base64 ────────────────────────────────
        // La PWA llama esto para cargar previews desde cacheDir/shared/
        @JavascriptInterface
        fun readSharedFileAsBase64(pathOrUrl: String): String {
            return try {
                val clean = pathOrUrl.trim()
                // Acepta: orionfile:///shared/nombre, orionfile://ruta, file://ruta, nombre.jpg
                val file = when {
                    clean.startsWith("orionfile:///shared/") ->
                        File(File(cacheDir, "shared"), clean.removePrefix("orionfile:///shared/"))
                    clean.startsWith("orionfile://") ->
                        File(cacheDir, clean.removePrefix("orionfile://").removePrefix("/"))
                    clean.startsWith("file://") ->
                        File(Uri.parse(clean).path ?: "")
                    else ->
                        // Nombre suelto → buscar en shared/
                        File(File(cacheDir, "shared"), File(clean).name)
                }
                if (!isFileInsideDir(file, cacheDir)) return ""
                if (!file.exists() || !file.isFile) return ""
                android.util.Base64.encodeToString(file.readBytes(), android.util.Base64.NO_WRAP)
            } catch (e: Exception) {
                Log.w(TAG, "Error leyendo shared file base64: ${e.message}")
                ""
            }
        }

        // ── Permisos de foto/medios ────────────────────────────────────────────
        @JavascriptInterface
        fun photoPermission() {
            runOnUiThread {
                // This only checks the current state and never requests anything. On Android 13+,
                // only image access is checked, and the result reaches the page as the literal
                // true or false.
                val granted = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    ContextCompat.checkSelfPermission(this@MainActivity, Manifest.permission.READ_MEDIA_IMAGES) == PackageManager.PERMISSION_GRANTED
                } else {
                    ContextCompat.checkSelfPermission(this@MainActivity, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                }
                val js = "if (typeof window.orionOnPhotoPermissionResult === 'function') { window.orionOnPhotoPermissionResult($granted); }"
                webView.evaluateJavascript(js, null)
            }
        }

        // ── Bridge Bíblico ─────────────────────────────────────────────────────
        @JavascriptInterface
        fun bibleBridge(payloadJson: String) {
            // The request id and the action are read from the payload, and the whole JSON object
            // is passed on. The callback resolves window.__orionBibleCallbacks[id] on the UI
            // thread. Errors are quoted as strings, but dataJson is inserted raw, so it must be a
            // valid JS expression. If parsing fails here, no callback is invoked at all.
            try {
                val json = JSONObject(payloadJson)
                val reqId = json.optString("reqId", "")
                val action = json.optString("action", "")
                bibleManager.handleAction(action, reqId, json) { id, dataJson, error ->
                    runOnUiThread {
                        val resolveJs = if (error != null) {
                            val escapedErr = JSONObject.quote(error)
                            "if (window.__orionBibleCallbacks && window.__orionBibleCallbacks['$id']) { window.__orionBibleCallbacks['$id'](null, $escapedErr); }"
                        } else {
                            "if (window.__orionBibleCallbacks && window.__orionBibleCallbacks['$id']) { window.__orionBibleCallbacks['$id']($dataJson, null); }"
                        }
                        webView.evaluateJavascript(resolveJs, null)
                    }
                }
            } catch (e: Exception) {
                Log.e(TAG, "Error en bibleBridge", e)
            }
        }

        // ── Proxy HTTP (httpRequest) ───────────────────────────────────────────
        // Petición HTTP nativa para la PWA. Devuelve JSON serializado.
        @JavascriptInterface
        @Throws(JSONException::class)
        fun httpRequest(urlString: String, method: String, headersJson: String, body: String?): String {
            // Calls from JS through this interface are synchronous, so the page's script waits
            // until this returns: up to 15 s to connect plus 180 s to read. orionbox.local is
            // rewritten to the active server the same way proxyServerRequest does it. Headers JSON
            // that fails to parse is ignored completely.
            val result = JSONObject()
            var conn: HttpURLConnection? = null
            try {
                var targetUrlString = urlString
                if (targetUrlString.contains("orionbox.local", ignoreCase = true) && activeServerUrl.isNotEmpty() && !activeServerUrl.contains("orionbox.local")) {
                    val activeUri = Uri.parse(activeServerUrl)
                    val targetHostPort = if (activeUri.port != -1) "${activeUri.host}:${activeUri.port}" else activeUri.host ?: ""
                    if (targetHostPort.isNotEmpty()) {
                        targetUrlString = targetUrlString.replace("orionbox.local:8000", targetHostPort, ignoreCase = true)
                                     .replace("orionbox.local", targetHostPort, ignoreCase = true)
                    }
                }
                val url = URL(targetUrlString)
                conn = (url.openConnection() as HttpURLConnection).apply {
                    requestMethod = method.uppercase()
                    connectTimeout = 15000
                    readTimeout = 180000 // 180 segundos
                    if (headersJson.isNotEmpty()) {
                        try {
                            val headersObj = JSONObject(headersJson)
                            headersObj.keys().forEach { k -> setRequestProperty(k, headersObj.getString(k)) }
                        } catch (_: Exception) {}
                    }
                    // A body is sent only for POST, PUT or PATCH and only when it is not null;
                    // fixed-length mode is set before the output stream is opened, and writing to
                    // it sends the request.
                    if (body != null && (method.equals("POST", true) || method.equals("PUT", true) || method.equals("PATCH", true))) {
                        // Longitud fija: el cuerpo se envía sin búfer interno de la conexión
                        val bodyBytes = body.toByteArray(Charsets.UTF_8)
                        setFixedLengthStreamingMode(bodyBytes.size)
                        doOutput = true
                        outputStream.use { it.write(bodyBytes); it.flush() }
                    }
                }
                val status = conn.responseCode
                val stream = if (status in 200..399) conn.inputStream
                             else (conn.errorStream ?: ByteArrayInputStream(ByteArray(0)))
                // The whole response is read as UTF-8 text into the "body" field, whatever the
                // content type.
                val responseText = stream.bufferedReader(Charsets.UTF_8).use { it.readText() }
                val respHeaders = JSONObject()
                conn.headerFields.forEach { (k, v) -> if (k != null && v != null) respHeaders.put(k, v.joinToString(", ")) }
                result.put("status", status)
                result.put("statusText", conn.responseMessage ?: "OK")
                result.put("body", responseText)
                result.put("headers", respHeaders)
                result.put("ok", status in 200..399)
            } catch (e: Exception) {
                Log.w(TAG, "AndroidBridge httpRequest error: ${e.message}")
                result.put("status", 503)
                result.put("statusText", e.message ?: "Service Unavailable")
                result.put("body", "")
                result.put("headers", JSONObject())
                result.put("ok", false)
            } finally {
                try { conn?.disconnect() } catch (_: Exception) {}
            }
            return result.toString()
        }

        // ── Upload Multipart (uploadMultipart) ─────────────────────────────────
        // Usado por la PWA para enviar archivos (Base64 convertido a bytes
        // directos) como multipart/form-data.
        @JavascriptInterface
        @Throws(JSONException::class)
        fun uploadMultipart(urlString: String, headersJson: String, fieldsJson: String, filesJson: String): String {
            val result = JSONObject()
            var conn: HttpURLConnection? = null
            try {
                // The boundary includes the current time in milliseconds. The whole body is built
                // in memory first, so its exact size can be declared with
                // setFixedLengthStreamingMode. A Content-Type from headersJson is skipped, so the
                // header set here, which carries the boundary, is always the one sent.
                val boundary = "----WebKitFormBoundary${System.currentTimeMillis()}"
                val lineEnd = "\r\n"
                val twoHyphens = "--"
                
                val url = URL(urlString)
                conn = (url.openConnection() as HttpURLConnection).apply {
                    requestMethod = "POST"
                    connectTimeout = 15000
                    readTimeout = 600000 // 10 minutos de timeout para uploads pesados
                    doOutput = true
                    doInput = true
                    useCaches = false
                    setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
                    if (headersJson.isNotEmpty()) {
                        try {
                            val headersObj = JSONObject(headersJson)
                            headersObj.keys().forEach { k ->
                                if (!k.equals("Content-Type", ignoreCase = true)) {
                                    setRequestProperty(k, headersObj.getString(k))
                                }
                            }
                        } catch (_: Exception) {}
                    }
                }
                
                val bos = ByteArrayOutputStream()
                
                // Campos de texto (fields)
                if (fieldsJson.isNotEmpty()) {
                    // Each field becomes its own part. For a single field a=1 and boundary B, the
                    // body is --B CRLF, then Content-Disposition: form-data; name="a" CRLF CRLF,
                    // then 1 CRLF, then the closing line --B-- CRLF. A parse error in fieldsJson
                    // silently drops all the fields.
                    try {
                        val fieldsObj = JSONObject(fieldsJson)
                        fieldsObj.keys().forEach { k ->
                            val v = fieldsObj.getString(k)
                            bos.write("$twoHyphens$boundary$lineEnd".toByteArray())
                            bos.write("Content-Disposition: form-data; name=\"$k\"$lineEnd$lineEnd".toByteArray())
                            bos.write(v.toByteArray(Charsets.UTF_8))
                            bos.write(lineEnd.toByteArray())
                        }
                    } catch (_: Exception) {}
                }
                
                // Archivos con Base64 → bytes directos
                if (filesJson.isNotEmpty()) {
                    // Unlike the fields, malformed filesJson or invalid Base64 throws out of this
                    // block and ends in the 503 result. name, filename and contentType default to
                    // file, upload.bin and application/octet-stream.
                    val filesArr = JSONArray(filesJson)
                    for (i in 0 until filesArr.length()) {
                        val fileObj = filesArr.getJSONObject(i)
                        val fieldName = fileObj.optString("name", "file")
                        val fileName = fileObj.optString("filename", "upload.bin")
                        val contentType = fileObj.optString("contentType", "application/octet-stream")
                        val base64Data = fileObj.optString("base64", "")
                            
                        val decodedBytes = android.util.Base64.decode(base64Data, android.util.Base64.DEFAULT)
                            
                        bos.write("$twoHyphens$boundary$lineEnd".toByteArray())
                        bos.write("Content-Disposition: form-data; name=\"$fieldName\"; filename=\"$fileName\"$lineEnd".toByteArray())
                        bos.write("Content-Type: $contentType$lineEnd$lineEnd".toByteArray())
                        bos.write(decodedBytes)
                        bos.write(lineEnd.toByteArray())
                    }
                }
                
                // The closing delimiter adds two trailing hyphens after the boundary, which tells
                // the server there are no more parts.
                bos.write("$twoHyphens$boundary$twoHyphens$lineEnd".toByteArray())
                bos.flush()
                
                val fullBytes = bos.toByteArray()
                conn.setFixedLengthStreamingMode(fullBytes.size)
                
                Log.d(TAG, "🚀 uploadMultipart enviando ${fullBytes.size} bytes a $urlString")
                
                // Writing the complete byte array sends the request; responseCode below then waits
                // up to 10 minutes for the server's answer.
                conn.outputStream.use { it.write(fullBytes); it.flush() }
                
                val status = conn.responseCode
                val stream = if (status in 200..399) conn.inputStream
                             else (conn.errorStream ?: ByteArrayInputStream(ByteArray(0)))
                val responseText = stream.bufferedReader(Charsets.UTF_8).use { it.readText() }
                
                Log.d(TAG, "📡 uploadMultipart respuesta: status=$status, body=${responseText.take(200)}")
                
                val respHeaders = JSONObject()
                conn.headerFields.forEach { (k, v) -> if (k != null && v != null) respHeaders.put(k, v.joinToString(", ")) }
                
                result.put("status", status)
                result.put("statusText", conn.responseMessage ?: "OK")
                result.put("body", responseText)
                result.put("headers", respHeaders)
                result.put("ok", status in 200..399)
            } catch (e: Exception) {
                Log.e(TAG, "❌ AndroidBridge uploadMultipart error: ${e.message}", e)
                result.put("status", 503)
                result.put("statusText", e.message ?: "Upload Failed")
                result.put("body", "")
                result.put("headers", JSONObject())
                result.put("ok", false)
            } finally {
                try { conn?.disconnect() } catch (_: Exception) {}
            }
            return result.toString()
        }

        // ── Menú Nativo (Ajustes de Usuario / Opciones de IP) ──────────────────
        @JavascriptInterface
        fun hideKeyboard() {
            // The injected script calls this on Enter and on touches outside the focused input.
            // The keyboard is hidden for the WebView's window, and the focus is cleared so it does
            // not come back.
            runOnUiThread {
                try {
                    val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as? android.view.inputmethod.InputMethodManager
                    imm?.hideSoftInputFromWindow(webView.windowToken, 0)
                    webView.clearFocus()
                } catch (e: Exception) {
                    Log.w(TAG, "Error ocultando teclado: ${e.message}")
                }
            }
        }

        @JavascriptInterface
        fun toggleConnectionMode() {
            runOnUiThread {
                // The qualifier is needed because the bridge has a method of the same name; an
                // unqualified call would call this bridge method itself again instead of the
                // activity's.
                this@MainActivity.toggleConnectionMode()
            }
        }

        @JavascriptInterface
        fun showManualUrlInputDialog() {
            runOnUiThread {
                // Dialogs must be created on the UI thread, so the call is posted there; the
                // qualifier picks the activity's method over this bridge method of the same name.
                this@MainActivity.showManualUrlInputDialog()
            }
        }

        @JavascriptInterface
        fun showQrScanner() {
            runOnUiThread {
                // The page-facing name differs from the activity method it reaches, which shows
                // the choice between scanning and manual entry.
                this@MainActivity.showQrScannerOrManualDialog()
            }
        }

        @JavascriptInterface
        fun showIconColorDialog() {
            runOnUiThread {
                // Posted to the UI thread like the other dialog wrappers, since the bridge thread
                // cannot show an AlertDialog.
                this@MainActivity.showIconColorSelectionDialog()
            }
        }
    }
}
