/*
 * Drives the app's update check from start to finish against the local test server. Each test
 * writes update.json, and sometimes an APK, into serverRoot. It then either launches the activity
 * and waits for dialogs, matched by title, or calls apkUpdateManager directly and checks the
 * callback results and the intents it starts. The @Before hook has to run first so that https
 * requests to the update host reach that server's loopback port. The last test checks
 * isServerVersionNewer's rules on its own, without a launch.
 */
package com.fenrira.orionbox

import android.content.Intent
import android.os.Environment
import android.os.Looper
import android.provider.Settings
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import java.io.File
import java.net.URL
import java.net.URLConnection
import java.net.URLStreamHandler
import java.net.UnknownHostException
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class UpdateTest : OrionTest() {
    /** Sends https://updates.example, which can't be reached here, to the stand-in server on loopback. */
    @Before
    fun pointUpdateHostAtServer() {
        System.setProperty(UPDATE_PORT, server.url.substringAfterLast(':'))
        try {
            // A second call throws an Error, which the catch swallows; returning null for other
            // protocols leaves their default handlers in place.
            URL.setURLStreamHandlerFactory { protocol ->
                if (protocol != "https") null else object : URLStreamHandler() {
                    // Any other host fails as if unresolvable. The update host is rewritten to
                    // plain http on loopback, and u.file keeps both the path and the query.
                    override fun openConnection(u: URL): URLConnection =
                        if (u.host != "updates.example") throw UnknownHostException(u.host)
                        else URL("http", "127.0.0.1", System.getProperty(UPDATE_PORT).toInt(), u.file).openConnection()
                }
            }
        } catch (_: Error) {
            // Already set in this JVM; it reads the port at each connection.
        }
    }

    /**
     * If the message view is missing, the null text becomes the string "null", so the contains
     * checks fail instead of throwing.
     */
    private fun dialogMessage() = latestDialog().findViewById<TextView>(android.R.id.message)?.text.toString()

    /**
     * Earlier dialogs with other titles don't satisfy this, so the progress dialog is passed over
     * until the error dialog appears.
     */
    private fun waitForDialog(title: String) = waitUntil { ShadowDialog.getLatestDialog() != null && dialogTitle() == title }

    @Test
    fun newerVersionIsOfferedDownloadedAndRejectedWhenNotSignedLikeTheApp() {
        // 4096 counting bytes make no valid APK, so the file cannot carry the app's signing
        // certificate that the error message names.
        File(serverRoot, "app.apk").writeBytes(ByteArray(4096) { it.toByte() })
        File(serverRoot, "update.json").writeText(JSONObject().put("version", "5.1.0")
            .put("downloadUrl", "${server.url}/app.apk").put("notes", "Mejoras").toString())
        launch()
        waitForDialog("🚀 Actualización Disponible")
        assertTrue(dialogMessage().contains("nueva versión de OrionBox (v5.1.0)"))
        assertTrue(dialogMessage().contains("Novedades:\nMejoras"))

        // The positive button starts the download.
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitForDialog("Error de Descarga")
        assertTrue(dialogMessage().contains("no está firmado con el mismo certificado"))
        // By now the latest dialog is the error, so the progress dialog is looked for among all
        // the dialogs shown.
        assertTrue(ShadowDialog.getShownDialogs().any { dialogTitle(it) == "📥 Descargando Actualización" })
        // The rejected download must not remain under the name the installer test uses.
        assertFalse(File(activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "Orionbox_v.5.1.0.apk").exists())
    }

    @Test
    fun aPageWithApkLinksGivesTheVersionFromTheFileName() {
        // The body is HTML rather than JSON, so the version has to come from the APK link:
        // "OrionBox_v5.2.0.apk" gives 5.2.0.
        File(serverRoot, "update.json").writeText("<html><a href=\"files/OrionBox_v5.2.0.apk\">Descargar</a></html>")
        launch()
        waitForDialog("🚀 Actualización Disponible")
        assertTrue(dialogMessage().contains("(v5.2.0)"))
    }

    @Test
    fun noUpdateWhenTheServerVersionIsNotNewerOrMissing() {
        launchOnline()
        val results = mutableListOf<Boolean>()
        File(serverRoot, "update.json").writeText("{\"versionName\":\"v5.0.0.0\",\"url\":\"${server.url}/app.apk\"}")
        // A result is true only when the check reports a newer version and also returns info.
        activity.apkUpdateManager.checkForAppUpdate { newer, info -> results += newer && info != null }
        waitUntil { results.size == 1 }
        // Without the file, the server answers 404, which covers the missing case.
        File(serverRoot, "update.json").delete()
        activity.apkUpdateManager.checkForAppUpdate { newer, info -> results += newer && info != null }
        waitUntil { results.size == 2 }
        assertEquals(listOf(false, false), results)
        assertTrue(ShadowDialog.getShownDialogs().none { dialogTitle(it) == "🚀 Actualización Disponible" })
    }

    @Test
    fun installAsksForThePermissionThenOpensTheInstallerThroughFileProvider() {
        launchOnline()
        val apk = File(activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "Orionbox_v.5.1.0.apk")
        apk.parentFile!!.mkdirs()
        apk.writeBytes(byteArrayOf(1, 2))
        // Drains activities started earlier, so nextStartedActivity below is the one this call
        // starts.
        while (shadowOf(activity).nextStartedActivity != null) continue
        activity.apkUpdateManager.promptInstallApk(apk)
        assertEquals("Permiso de Instalación Requerido", dialogTitle())
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Idling the main looper runs the click handler that starts the settings screen.
        shadowOf(Looper.getMainLooper()).idle()
        val settings = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.action)
        assertEquals("package:com.fenrira.orionbox", settings.dataString)

        // Once installs are allowed, the same call skips the permission dialog and opens the
        // installer.
        shadowOf(context.packageManager).setCanRequestPackageInstalls(true)
        activity.apkUpdateManager.promptInstallApk(apk)
        val install = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        assertEquals("com.fenrira.orionbox.fileprovider", install.data!!.authority)
        assertTrue(install.data!!.path!!.endsWith("/Orionbox_v.5.1.0.apk"))
        // The installer can read the FileProvider URI only with this grant.
        assertTrue(install.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    }

    @Test
    fun versionComparisonRules() {
        val updates = APKUpdateManager(context)
        assertTrue(updates.isServerVersionNewer("v5.1.0", "5.0.9"))
        assertFalse(updates.isServerVersionNewer("OrionBox 5.1.0", "5.1.0"))
        assertTrue(updates.isServerVersionNewer("5.0.0.1", "5.0"))
        assertFalse(updates.isServerVersionNewer("5.0", "5.0.0.0"))
        // If "beta" were read as a zero part, 5.0.2 would lose to 5.1.9, so the rule must treat it
        // some other way.
        assertTrue(updates.isServerVersionNewer("5.beta.2", "5.1.9"))
        assertFalse(updates.isServerVersionNewer("4.9.9", "5.0"))
    }

    companion object {
        private const val UPDATE_PORT = "orionbox.test.update.port"
    }
}
