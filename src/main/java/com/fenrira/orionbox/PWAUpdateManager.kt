package com.fenrira.orionbox

import android.content.Context
import android.util.Log
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

class PWAUpdateManager(private val context: Context) {

    companion object {
        private const val TAG = "OrionBox_OTA"
    }

    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    
    // Callback para avisar cuando se actualicen los archivos
    var onFilesUpdated: (() -> Unit)? = null

    // Directorio de destino de la PWA dentro de la memoria privada local del APK.
    // Se utiliza tanto para actualizaciones OTA remotas como para despliegues desde Assets.
    val workingPWADirectory: File by lazy {
        val dir = File(context.filesDir, "OrionBoxPWA")
        if (!dir.exists()) {
            dir.mkdirs()
        }
        dir
    }

    init {
        scope.launch {
            deployInitialBundleIfNeeded()
        }
    }

    /**
     * Obtiene la URL local para cargar el WebView empaquetado.
     */
    fun getLocalIndexURL(): String {
        val localIndex = File(workingPWADirectory, "index.html")
        if (localIndex.exists()) {
            return "file://${localIndex.absolutePath}"
        }
        // Fallback a los assets si no existe la copia local
        return "file:///android_asset/index.html"
    }

    /**
     * Copia el index.html empaquetado hacia la carpeta local de la PWA si aún no existe
     * o si el APK ha cambiado desde el último despliegue.
     */
    fun ensureInitialIndexExists() {
        val prefs = context.getSharedPreferences("orionbox_ota_prefs", Context.MODE_PRIVATE)
        val localIndex = File(workingPWADirectory, "index.html")
        
        val currentApkUpdateTime: Long = try {
            val pInfo = context.packageManager.getPackageInfo(context.packageName, 0)
            pInfo.lastUpdateTime
        } catch (e: Exception) {
            0L
        }

        val lastDeployedApkTime: Long = prefs.getLong("last_deployed_apk_time", -1L)

        // Si ya existe y no ha cambiado el APK, no hacemos nada
        if (localIndex.exists() && currentApkUpdateTime == lastDeployedApkTime) {
            return
        }

        try {
            context.assets.open("index.html").use { input ->
                FileOutputStream(localIndex).use { output ->
                    input.copyTo(output)
                }
            }
            Log.d(TAG, "⚡ index.html desplegado instantáneamente para inicio offline.")
        } catch (e: Exception) {
            Log.w(TAG, "No se pudo extraer index.html inicial: ${e.message}")
        }
    }

    /**
     * Si no existe la carpeta de la PWA dentro de filesDir, la crea y copia 
     * todos los archivos empaquetados en el APK (assets) hacia la memoria local de la App,
     * permitiendo actualizarlos en vivo vía OTA por WiFi/Hotspot.
     */
    fun deployInitialBundleIfNeeded(force: Boolean = false) {
        val prefs = context.getSharedPreferences("orionbox_ota_prefs", Context.MODE_PRIVATE)
        val localIndex = File(workingPWADirectory, "index.html")
        val isFirstDeploy = !localIndex.exists()
        
        try {
            val pInfo = context.packageManager.getPackageInfo(context.packageName, 0)
            val currentApkUpdateTime = pInfo.lastUpdateTime
            val lastDeployedApkTime = prefs.getLong("last_deployed_apk_time", -1L)
            
            // Detecta una sincronización de build más reciente mediante dev-sync.json
            val currentSyncTime = getAssetSyncTimestamp()
            val lastDeployedSyncTime = prefs.getLong("last_deployed_sync_time", -1L)
            val hasNewSync = currentSyncTime > lastDeployedSyncTime

            val isDebuggable = (context.applicationInfo.flags and android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0

            if (force || isFirstDeploy || currentApkUpdateTime != lastDeployedApkTime || hasNewSync || isDebuggable) {
                Log.d(TAG, "Desplegando paquete actualizado de PWA hacia ${workingPWADirectory.absolutePath} en segundo plano...")
                copyAssetFolder("", workingPWADirectory)
                
                prefs.edit()
                    .putLong("last_deployed_apk_time", currentApkUpdateTime)
                    .putLong("last_deployed_sync_time", currentSyncTime)
                    .apply()
                Log.d(TAG, "Despliegue completado con éxito.")

                // Notificar a la interfaz incluso en la primera instalación para forzar recarga fresca
                scope.launch(Dispatchers.Main) {
                    onFilesUpdated?.invoke()
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error en despliegue inicial", e)
        }
    }

    /**
     * Retorna el timestamp del archivo dev-sync.json para comparar builds.
     */
    private fun getAssetSyncTimestamp(): Long {
        return try {
            context.assets.open("dev-sync.json").use { input ->
                val json = input.bufferedReader().readText()
                JSONObject(json).optLong("time", 0L)
            }
        } catch (e: Exception) { 0L }
    }

    /**
     * Copia recursivamente una carpeta de assets hacia el destino local.
     */
    private fun copyAssetFolder(assetPath: String, targetDir: File) {
        val assetManager = context.assets
        val files = assetManager.list(assetPath) ?: return

        // Si targetDir no existe, crearlo
        if (!targetDir.exists()) {
            targetDir.mkdirs()
        }

        for (fileName in files) {
            // Excluir las carpetas "images" y "webkit"
            if (fileName == "images" || fileName == "webkit") {
                continue
            }
            
            val fullAssetPath = if (assetPath.isEmpty()) fileName else "$assetPath/$fileName"
            
            val subFiles = assetManager.list(fullAssetPath)
            if (subFiles != null && subFiles.isNotEmpty()) {
                // Es directorio, copiar recursivamente
                copyAssetFolder(fullAssetPath, File(targetDir, fileName))
            } else {
                // Es un archivo, lo copiamos
                val destFile = File(targetDir, fileName)
                try {
                    assetManager.open(fullAssetPath).use { input ->
                        FileOutputStream(destFile).use { output ->
                            input.copyTo(output)
                        }
                    }
                } catch (e: Exception) {
                    Log.w(TAG, "No se pudo copiar asset: $fullAssetPath (${e.message})")
                }
            }
        }
    }

    private var isSyncing = false
    private var lastSyncUrl: String? = null
    private var lastSyncTimestamp = 0L

    /**
     * Solicita al servidor de desarrollo la descarga en tiempo real de todos los archivos
     * modificados del panel, bibliotecas y módulos JS si son más recientes, ignorando caché.
     * Incluye de-duplicación para no inundar el logcat por multiples peticiones simultáneas.
     */
    fun syncUpdatesFromServer(baseURL: String, force: Boolean = false) {
        val now = System.currentTimeMillis()
        
        // Evitar sincronizaciones concurrentes del mismo objetivo en menos de 15 segundos a menos que sea forzado
        if (!force && isSyncing) return
        if (!force && baseURL == lastSyncUrl && (now - lastSyncTimestamp) < 15000L) return
        
        isSyncing = true
        lastSyncUrl = baseURL
        lastSyncTimestamp = now

        scope.launch {
            try {
                var filesChanged = false
                
                try {
                    val pwaFilesToSync = listOf(
                        "index.html",
                        "manifest.json",
                        "diccionarioHim.json",
                        "assets/styles/styles.css",
                        "assets/scripts/scripts.js",
                        "assets/scripts/comman.js",
                        "assets/scripts/animate.js",
                        "assets/scripts/backprevent.js",
                        "assets/scripts/webrtc.js",
                        "assets/scripts/modules/biblia.js",
                        "assets/scripts/modules/himnario.js",
                        "assets/scripts/modules/networks.js",
                        "assets/scripts/modules/player.js",
                        "assets/scripts/modules/presentaciones.js",
                        "assets/scripts/modules/configuraciones.js",
                        "assets/scripts/modules/usersapps.js",
                        "assets/scripts/modules/cronometro.js",
                        "assets/scripts/modules/boxja.js",
                        "assets/scripts/modules/ruleta.js",
                        "assets/scripts/modules/galeria.js",
                        "assets/scripts/modules/showConfirmDialog.js"
                    )

                    for (filePath in pwaFilesToSync) {
                        if (downloadFileIfNewer(baseURL, filePath)) {
                            filesChanged = true
                        }
                    }

                    if (filesChanged) {
                        Log.d(TAG, "🚀 Archivos de PWA actualizados automáticamente desde el servidor. Notificando recarga...")
                        withContext(Dispatchers.Main) {
                            onFilesUpdated?.invoke()
                        }
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "Error durante sincronización automática", e)
                }
            } finally {
                isSyncing = false
            }
        }
    }

    /**
     * Utiliza la heurística de tiempos de modificación para determinar si el servidor de desarrollador
     * posee una versión superior del archivo y lo sobreescribe localmente.
     */
    private fun downloadFileIfNewer(baseURL: String, relPath: String): Boolean {
        return try {
            val fileUrl = URL("$baseURL/$relPath")
            val localFile = File(workingPWADirectory, relPath)

            val connection = fileUrl.openConnection() as HttpURLConnection
            connection.connectTimeout = 2500
            connection.readTimeout = 2500
            connection.useCaches = false

            // Si el archivo existe localmente, le pedimos al servidor que solo nos lo mande si es más reciente
            if (localFile.exists()) {
                connection.ifModifiedSince = localFile.lastModified()
            }

            val responseCode = connection.responseCode
            if (responseCode == HttpURLConnection.HTTP_NOT_MODIFIED) {
                connection.disconnect()
                return false // El servidor confirma que no hay cambios
            }

            if (responseCode != HttpURLConnection.HTTP_OK) {
                connection.disconnect()
                return false // Archivo ausente o inaccesible
            }

            val fileBytes = connection.inputStream.use { it.readBytes() }
            val remoteLastModified = connection.lastModified
            connection.disconnect()

            if (fileBytes.isNotEmpty()) {
                // Doble validación local por si el servidor HTTP ignora el encabezado de caché o el tamaño cambió de golpe
                if (localFile.exists() && localFile.length() == fileBytes.size.toLong()) {
                    val existingBytes = localFile.readBytes()
                    if (existingBytes.contentEquals(fileBytes)) {
                        return false // No hay cambios reales
                    }
                }

                localFile.parentFile?.mkdirs()
                localFile.writeBytes(fileBytes)
                
                // Sincronizamos el lastModified local con el de origen para optimizar futuras comprobaciones
                if (remoteLastModified > 0) {
                    localFile.setLastModified(remoteLastModified)
                }
                Log.d(TAG, "📥 [Auto-Sync] Archivo actualizado desde servidor: $relPath")
                true
            } else {
                false
            }
        } catch (e: Exception) {
            false
        }
    }
}
