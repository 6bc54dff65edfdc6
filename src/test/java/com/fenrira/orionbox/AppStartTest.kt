/*
 * Checks that a full, online launch wires the page bridge, JavaScript, the local index file and
 * the managers, and that destroying an activity that was only created, before its background
 * setup, does not throw.
 */
package com.fenrira.orionbox

import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric

class AppStartTest : OrionTest() {
    @Test
    fun startLoadsLocalIndexRegistersBridgeAndRunsSetup() {
        launchOnline()
        assertNotNull(web.getJavascriptInterface("AndroidBridge"))
        assertTrue(activity.webView.settings.javaScriptEnabled)
        assertEquals("file://" + File(context.filesDir, "OrionBoxPWA/index.html").absolutePath, web.lastLoadedUrl)
        assertNotNull(activity.bibleManager)
        assertNotNull(activity.discovery)
    }

    @Test
    fun destroyBeforeTheBackgroundSetupHasRunDoesNotCrash() {
        val early = Robolectric.buildActivity(MainActivity::class.java).create()
        // Reading discovery throws until the background setup has run, so this proves the setup is
        // still pending when destroy is called.
        assertFalse(runCatching { early.get().discovery }.isSuccess)
        early.destroy()
    }
}
