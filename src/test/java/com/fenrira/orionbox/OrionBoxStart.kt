/*
 * Runs the real app against OrionServerStub serving src/main/assets, with its logging on, for a
 * fixed time, so the start can be watched rather than asserted.
 */
package com.fenrira.orionbox

import android.content.Context
import android.os.Looper
import com.fenrira.orionbox.stubs.OrionServerStub
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The app's start under Robolectric, its host (README: mvn test -Dtest=OrionBoxStart
 * -Drobolectric.logging=stdout). Not a test: Surefire's default includes skip it.
 */
@RunWith(RobolectricTestRunner::class)
class OrionBoxStart {
    @Test
    fun run() {
        val server = OrionServerStub(File("src/main/assets"), log = true).start()
        // commit writes synchronously, so the saved server URL is in place before setup reads it.
        RuntimeEnvironment.getApplication().getSharedPreferences("orionbox_prefs", Context.MODE_PRIVATE)
            .edit().putString("last_server_url", server.url).commit()
        Robolectric.buildActivity(MainActivity::class.java).setup()
        // The run length comes from the orionbox.seconds system property and defaults to 8; for
        // example, -Dorionbox.seconds=20 runs for 20 s.
        val end = System.currentTimeMillis() + (System.getProperty("orionbox.seconds") ?: "8").toLong() * 1000
        while (System.currentTimeMillis() < end) {
            // Idling the main looper every 50 ms lets posted work, including results handed back
            // from other threads, run as it would on a device.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
        server.stop()
    }
}
