/*
 * Checks a remote update manifest for a newer app version, asks the user whether to update,
 * downloads the APK, verifies its signing and hands it to the system installer. checkForAppUpdate
 * runs on an IO coroutine. fetchUpdateInfo reads the manifest as JSON, or scans the raw text for
 * .apk links, and isServerVersionNewer compares the result with the installed versionName. Only a
 * strictly higher server version moves control to the main thread, where the callback runs and the
 * confirmation dialog opens. Accepting the dialog starts startApkDownloadAndInstall, which writes
 * the file, checks isSignedLikeInstalledApp and then calls promptInstallApk. Every dialog and
 * package lookup uses the same Context given to the constructor.
 */
package com.fenrira.orionbox

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.util.Log
import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import java.io.BufferedReader
import java.io.File
import java.io.FileOutputStream
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLDecoder
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Gestor de actualizaciones de la aplicación OrionBox para Android.
 * Comprueba versiones en el servidor, descarga el APK en segundo plano y prepara el instalador nativo.
 */
class APKUpdateManager(private val context: Context) {

    companion object {
        /**
         * Log tag shared by every message this class writes.
         */
        private const val TAG = "OrionBox_APK_Update"
    }

    /**
     * Parsed manifest result; an empty changelog makes the confirmation dialog leave out its
     * release-notes section.
     */
    data class UpdateInfo(
        val versionName: String,
        val downloadUrl: String,
        val changelog: String = ""
    )

    /**
     * Comprueba si hay una nueva versión de OrionBox para Android en el servidor.
     * @param onCheckComplete Callback que recibe true si hay actualización nueva, junto con la info del servidor.
     */
    fun checkForAppUpdate(onCheckComplete: ((Boolean, UpdateInfo?) -> Unit)? = null) {
        /**
         * Runs in GlobalScope on the IO dispatcher, so the network and package lookups stay off
         * the main thread and the job is not bound to the caller's scope.
         */
        GlobalScope.launch(Dispatchers.IO) {
            try {
                val installedVersion = getInstalledVersionName()
                Log.d(TAG, "🔍 Comprobando actualización de APK... Versión actual: $installedVersion")

                // fetchUpdateInfo catches its own errors and returns null, so the else branch
                // below covers HTTP failures, network errors and unrecognised content alike.
                val updateInfo = fetchUpdateInfo()
                if (updateInfo != null) {
                    val isNewer = isServerVersionNewer(updateInfo.versionName, installedVersion)
                    Log.d(TAG, "📡 Versión servidor: ${updateInfo.versionName} | ¿Es superior?: $isNewer | URL: ${updateInfo.downloadUrl}")

                    if (isNewer) {
                        // The callback and the dialog touch UI, so both run on the main
                        // dispatcher; the dialog is shown after the callback returns.
                        withContext(Dispatchers.Main) {
                            onCheckComplete?.invoke(true, updateInfo)
                            showUpdateConfirmationDialog(updateInfo)
                        }
                        // Returning here keeps the normal path from also reporting (false, null)
                        // after a newer version was found.
                        return@launch
                    }
                } else {
                    Log.d(TAG, "⚪ No se pudo obtener información de actualización desde https://updates.example/update.json")
                }
            } catch (e: Exception) {
                Log.w(TAG, "Error comprobando actualización de APK: ${e.message}")
            }

            // Reached when no info was parsed, the version is not newer, or an exception was
            // caught; all of these report (false, null).
            withContext(Dispatchers.Main) {
                onCheckComplete?.invoke(false, null)
            }
        }
    }

    /**
     * Consulta de forma directa el archivo update.json del servidor.
     */
    private fun fetchUpdateInfo(): UpdateInfo? {
        return try {
            val url = URL("https://updates.example/update.json")
            val conn = url.openConnection() as HttpURLConnection
            // Short limits (5 s to connect, 8 s between reads) keep a failing check from holding
            // the background job for long.
            conn.connectTimeout = 5000
            conn.readTimeout = 8000
            conn.requestMethod = "GET"
            conn.setRequestProperty("User-Agent", "OrionBox-Android-App")

            // Only status 200 is accepted; any other code returns null without reading the body.
            if (conn.responseCode != 200) {
                conn.disconnect()
                return null
            }

            // The whole body is read into memory as UTF-8 text so that both the JSON parse and the
            // regex fallback can use it.
            val text = BufferedReader(InputStreamReader(conn.inputStream, "UTF-8"), 8192).use { reader ->
                reader.readText()
            }
            conn.disconnect()

            // Intentar parsear el formato JSON si existe
            try {
                val json = JSONObject(text)
                // Key fallbacks: "version" then "versionName"; for example
                // {"versionName":"5.1.0","apkUrl":"…"} gives version "5.1.0" and takes the URL
                // from "apkUrl".
                val version = json.optString("version", "").ifEmpty { json.optString("versionName", "") }
                val downloadUrl = json.optString("downloadUrl", "")
                    .ifEmpty { json.optString("apkUrl", "") }
                    .ifEmpty { json.optString("url", "") }
                val changelog = json.optString("notes", "").ifEmpty { json.optString("changelog", "") }

                // Valid JSON that lacks either field does not return null here; the same raw text
                // still goes to the regex scan below.
                if (version.isNotEmpty() && downloadUrl.isNotEmpty()) {
                    Log.d(TAG, "📦 Información de actualización parseada desde https://updates.example/update.json: v$version | URL: $downloadUrl")
                    return UpdateInfo(version, downloadUrl, changelog)
                }
            } catch (e: Exception) {
                // No es JSON puro, continuar con la extracción HTML/Texto
            }

            // Extraer mediante expresión regular en caso de que sea un archivo directo o parte de HTML
            extractInfoFromHtml(text)
        } catch (e: Exception) {
            Log.w(TAG, "Error consultando https://updates.example/update.json: ${e.message}")
            null
        }
    }

    /**
     * Algoritmo regex que analiza los enlaces de .apk presentes en un texto y deduce la versión del archivo.
     */
    private fun extractInfoFromHtml(html: String): UpdateInfo? {
        try {
            // Buscar enlaces absolutos a .apk
            val apkRegex = Regex("""https?://[^\s"'<>]+?\.apk[^\s"'<>]*""", RegexOption.IGNORE_CASE)
            val matches = apkRegex.findAll(html)
            
            for (match in matches) {
                val linkUrl = match.value.trim()
                
                // The decoded form is only used to find the file name and version; the UpdateInfo
                // keeps the raw, undecoded link.
                val decodedLink = try { URLDecoder.decode(linkUrl, "UTF-8") } catch (e: Exception) { linkUrl }
                val fileName = decodedLink.substringAfterLast("/")
                
                // Buscar el patrón de versión (ej: "5.0.0.0", "v5.1.0")
                val versionPattern = Regex("""(\d+\.\d+\.\d+(\.\d+)?)""", RegexOption.IGNORE_CASE)
                val verMatch = versionPattern.find(fileName)
                
                if (verMatch != null) {
                    val extractedVersion = verMatch.value
                    Log.d(TAG, "📦 Enlace de APK extraído: $linkUrl | Versión detectada: $extractedVersion")
                    return UpdateInfo(extractedVersion, linkUrl)
                }
            }
            
            // Buscar archivos APK en tags de enlace <a href="...">
            val hrefPattern = Regex("""href=["']([^"']*\.apk[^"']*)["']""", RegexOption.IGNORE_CASE)
            val hrefMatches = hrefPattern.findAll(html)
            
            for (match in hrefMatches) {
                var href = match.groupValues[1]
                // Relative paths are joined to the update host, with a slash added when missing:
                // "files/a-5.1.0.apk" becomes host + "/files/a-5.1.0.apk".
                if (!href.startsWith("http")) {
                    href = "https://updates.example" + (if (href.startsWith("/")) "" else "/") + href
                }
                val decodedHref = try { URLDecoder.decode(href, "UTF-8") } catch (e: Exception) { href }
                val fileName = decodedHref.substringAfterLast("/")
                
                val versionPattern = Regex("""(\d+\.\d+\.\d+(\.\d+)?)""", RegexOption.IGNORE_CASE)
                val verMatch = versionPattern.find(fileName)
                
                if (verMatch != null) {
                    val extractedVersion = verMatch.value
                    Log.d(TAG, "📦 Enlace href extraído: $href | Versión detectada: $extractedVersion")
                    return UpdateInfo(extractedVersion, href)
                }
            }
            
        } catch (e: Exception) {
            Log.w(TAG, "Error extrayendo información de actualización de APK: ${e.message}")
        }
        // Null when neither pass finds a link whose file name carries a version.
        return null
    }

    /**
     * Consulta el nombre de versión instalada en este teléfono.
     */
    private fun getInstalledVersionName(): String {
        return try {
            val pInfo = context.packageManager.getPackageInfo(context.packageName, 0)
            // versionName may be null, and the lookup may throw; both cases fall back to a fixed
            // version string that then serves as the baseline for the comparison.
            pInfo.versionName ?: "5.0.0.0"
        } catch (e: Exception) {
            "5.0.0.0"
        }
    }

    /**
     * Comparador estructurado de versiones de strings (ej: "5.1.0" > "5.0.0")
     */
    fun isServerVersionNewer(serverVersion: String, installedVersion: String): Boolean {
        try {
            // Lowercases the string and removes every "v" and every "orionbox" substring, so
            // "v5.1.0" and "OrionBox 5.1.0" both become "5.1.0".
            val cleanServer = serverVersion.lowercase(Locale.ROOT).replace("v", "").replace("orionbox", "").trim()
            val cleanInstalled = installedVersion.lowercase(Locale.ROOT).replace("v", "").replace("orionbox", "").trim()
            
            // Non-numeric segments are dropped rather than read as zero, so "5.1-beta.2" becomes
            // [5, 2] and later parts shift position.
            val sParts = cleanServer.split(".").mapNotNull { it.toIntOrNull() }
            val iParts = cleanInstalled.split(".").mapNotNull { it.toIntOrNull() }
            
            val maxLength = maxOf(sParts.size, iParts.size)
            for (i in 0 until maxLength) {
                val s = if (i < sParts.size) sParts[i] else 0
                val inst = if (i < iParts.size) iParts[i] else 0
                if (s > inst) return true
                if (s < inst) return false
            }
        } catch (e: Exception) {
            // Fall through
        }
        // Equal versions and any parsing exception both end here as false.
        return false
    }

    /**
     * Presenta un diálogo modal con las opciones de descarga e instalación actualizada.
     */
    private fun showUpdateConfirmationDialog(updateInfo: UpdateInfo) {
        val message = StringBuilder()
        message.append("Se ha detectado una nueva versión de OrionBox (v${updateInfo.versionName}).\n\n")
        if (updateInfo.changelog.isNotEmpty()) {
            message.append("Novedades:\n${updateInfo.changelog}\n\n")
        }
        message.append("¿Deseas descargar e instalar la actualización ahora?")

        // The dialog cannot be cancelled, so the user has to press a button; "Más Tarde" only
        // dismisses it and nothing is stored.
        val dialog = AlertDialog.Builder(context)
            .setTitle("🚀 Actualización Disponible")
            .setMessage(message.toString())
            .setPositiveButton("Descargar e Instalar") { d, _ ->
                d.dismiss()
                // Runs on the main thread from the click handler, which startApkDownloadAndInstall
                // needs because it builds and shows its progress dialog before launching any
                // background work.
                startApkDownloadAndInstall(updateInfo)
            }
            .setNegativeButton("Más Tarde") { d, _ ->
                d.dismiss()
            }
            .setCancelable(false)
            .create()
        dialog.show()
    }

    /**
     * Descarga el archivo APK remoto en background con un feedback visual, y lanza el instalador.
     */
    private fun startApkDownloadAndInstall(updateInfo: UpdateInfo) {
        // The progress dialog is created on the calling thread; every later change to it switches
        // back to Main from the IO coroutine.
        val progressDialog = AlertDialog.Builder(context)
            .setTitle("📥 Descargando Actualización")
            .setMessage("Iniciando descarga de OrionBox v${updateInfo.versionName}...")
            .setCancelable(false)
            .create()
        progressDialog.show()

        GlobalScope.launch(Dispatchers.IO) {
            try {
                // Obtener o crear el subdirectorio de descargas en caché o datos externos
                val cacheDir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) ?: context.cacheDir
                if (!cacheDir.exists()) {
                    cacheDir.mkdirs()
                }
                // The version is part of the file name, e.g. "5.1.0" gives "Orionbox_v.5.1.0.apk";
                // FileOutputStream overwrites an existing file with that name.
                val apkFile = File(cacheDir, "Orionbox_v.${updateInfo.versionName}.apk")

                // Conectar y descargar stream
                val url = URL(updateInfo.downloadUrl)
                val conn = url.openConnection() as HttpURLConnection
                // A longer connect limit than the manifest check, since this request fetches the
                // full APK.
                conn.connectTimeout = 15000
                conn.readTimeout = 600000 // 10 minutos de tolerancia
                conn.instanceFollowRedirects = true
                conn.connect()

                // Any non-2xx status becomes an exception, which the outer catch turns into the
                // error dialog.
                if (conn.responseCode !in 200..299) {
                    conn.disconnect()
                    throw Exception("Error HTTP ${conn.responseCode} al descargar APK")
                }

                // contentLength is -1 when the size is unknown; the download then still completes,
                // but no progress percentage is shown.
                val fileLength = conn.contentLength
                val input = conn.inputStream
                val output = FileOutputStream(apkFile)

                try {
                    val dataBuffer = ByteArray(8192)
                    var total: Long = 0
                    var bytesRead: Int
                    var lastReportedPercent = -1

                    while (input.read(dataBuffer).also { bytesRead = it } != -1) {
                        total += bytesRead
                        output.write(dataBuffer, 0, bytesRead)
                        if (fileLength > 0) {
                            // Multiplies before dividing, in Long: 5,242,880 of 10,485,760 bytes
                            // gives 50. Each multiple of 5 is reported at most once, and a chunk
                            // that jumps past one skips that value.
                            val percent = (total * 100 / fileLength).toInt()
                            if (percent != lastReportedPercent && percent % 5 == 0) {
                                lastReportedPercent = percent
                                // withContext suspends the read loop until the dialog text is
                                // updated, so progress updates are applied in order.
                                withContext(Dispatchers.Main) {
                                    progressDialog.setMessage("Descargando OrionBox v${updateInfo.versionName}...\nProgreso: $percent%")
                                }
                            }
                        }
                    }

                    output.flush()
                } finally {
                    // The finally block closes the file, the stream and the connection whether the
                    // copy succeeds or throws.
                    output.close()
                    input.close()
                    conn.disconnect()
                }

                // The download is checked before install; on a mismatch the file is deleted and
                // the exception goes to the error dialog.
                if (!isSignedLikeInstalledApp(apkFile)) {
                    apkFile.delete()
                    throw Exception("El APK descargado no está firmado con el mismo certificado que la aplicación instalada")
                }

                // Descarga terminada satisfactoriamente
                Log.d(TAG, "✅ Descarga de APK completada: ${apkFile.absolutePath} (${apkFile.length()} bytes)")

                // The progress dialog is dismissed before promptInstallApk, which may open its own
                // permission dialog.
                withContext(Dispatchers.Main) {
                    progressDialog.dismiss()
                    promptInstallApk(apkFile)
                }

            } catch (e: Exception) {
                // IO, HTTP and signing failures all end here: the error is logged, the progress
                // dialog is closed and the exception message is shown.
                Log.e(TAG, "❌ Error durante descarga e instalación de APK", e)
                withContext(Dispatchers.Main) {
                    progressDialog.dismiss()
                    AlertDialog.Builder(context)
                        .setTitle("Error de Descarga")
                        .setMessage("No se pudo completar la descarga de la actualización:\n${e.message}")
                        .setPositiveButton("Aceptar", null)
                        .show()
                }
            }
        }
    }

    /**
     * Comprueba que el APK descargado corresponde a este paquete y está firmado con el certificado de la aplicación instalada.
     */
    @Suppress("DEPRECATION")
    private fun isSignedLikeInstalledApp(apkFile: File): Boolean {
        // Returns false on any exception or on any missing archive, package or signing info.
        return try {
            val pm = context.packageManager
            // API 28 and later use SigningInfo; older releases use the deprecated signatures
            // field, which is why the deprecation warning is suppressed.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                val flags = PackageManager.GET_SIGNING_CERTIFICATES
                // getPackageArchiveInfo returns null when the file cannot be parsed as an APK.
                val archive = pm.getPackageArchiveInfo(apkFile.absolutePath, flags) ?: return false
                // The archive must declare this app's own package name.
                if (archive.packageName != context.packageName) return false
                val archiveSigning = archive.signingInfo ?: return false
                val installedSigning = pm.getPackageInfo(context.packageName, flags).signingInfo ?: return false
                // With multiple signers, the archive's current signer set must exactly equal the
                // installed set and must not be empty.
                if (archiveSigning.hasMultipleSigners() || installedSigning.hasMultipleSigners()) {
                    val archiveSigners = archiveSigning.apkContentsSigners?.toSet() ?: return false
                    val installedSigners = installedSigning.apkContentsSigners?.toSet() ?: return false
                    archiveSigners.isNotEmpty() && archiveSigners == installedSigners
                } else {
                    // With a single signer, the certificate history covers key rotation; one
                    // shared certificate between the two histories is enough to pass.
                    val archiveHistory = archiveSigning.signingCertificateHistory?.toSet() ?: return false
                    val installedHistory = installedSigning.signingCertificateHistory?.toSet() ?: return false
                    archiveHistory.any { it in installedHistory }
                }
            } else {
                val flags = PackageManager.GET_SIGNATURES
                val archive = pm.getPackageArchiveInfo(apkFile.absolutePath, flags) ?: return false
                if (archive.packageName != context.packageName) return false
                val archiveSigners = archive.signatures?.toSet() ?: return false
                val installedSigners = pm.getPackageInfo(context.packageName, flags).signatures?.toSet() ?: return false
                // Before API 28 the two signature sets must be equal and non-empty.
                archiveSigners.isNotEmpty() && archiveSigners == installedSigners
            }
        } catch (e: Exception) {
            Log.w(TAG, "Error verificando la firma del APK: ${e.message}")
            false
        }
    }

    /**
     * Solicita la instalación nativa del APK mediante un Intent de Android, procesando permisos.
     */
    fun promptInstallApk(apkFile: File) {
        // A missing file is only logged and the method returns without showing any UI.
        if (!apkFile.exists()) {
            Log.e(TAG, "El archivo APK no existe: ${apkFile.absolutePath}")
            return
        }

        // Verificar si la versión de Android requiere permiso explícito para orígenes desconocidos (Android 8.0 / Oreo o superior)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val packageManager = context.packageManager
            // From API 26 on, the install-unknown-apps permission is granted per app. Without it,
            // the user is sent to the settings screen and the method returns; the install is not
            // resumed here, so promptInstallApk has to be called again.
            if (!packageManager.canRequestPackageInstalls()) {
                Log.d(TAG, "Solicitando permiso para instalar aplicaciones desconocidas...")
                AlertDialog.Builder(context)
                    .setTitle("Permiso de Instalación Requerido")
                    .setMessage("Para instalar la actualización de OrionBox, se requiere activar el permiso de orígenes desconocidos.")
                    .setPositiveButton("Configurar") { d, _ ->
                        d.dismiss()
                        try {
                            val unknownSourcesIntent = Intent(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES).apply {
                                data = Uri.parse("package:${context.packageName}")
                            }
                            context.startActivity(unknownSourcesIntent)
                        } catch (e: Exception) {
                        }
                    }
                    .setNegativeButton("Cancelar", null)
                    .show()
                return
            }
        }

        try {
            // Tomar URI a través de FileProvider
            val uri = FileProvider.getUriForFile(
                context,
                "${context.packageName}.fileprovider",
                apkFile
            )

            val intent = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(uri, "application/vnd.android.package-archive")
                // NEW_TASK lets startActivity work from a non-Activity context, and the read grant
                // lets the installer open the content URI. Assigning flags replaces any flags set
                // earlier.
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION
            }

            Log.d(TAG, "🚀 Iniciando instalador nativo de Android con URI: $uri")
            // If no activity can handle the intent, the exception is only logged.
            context.startActivity(intent)
        } catch (e: Exception) {
            Log.e(TAG, "❌ Error lanzando instalador de APK", e)
        }
    }
}
