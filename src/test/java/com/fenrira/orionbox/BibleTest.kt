/*
 * Exercises BibleManager both through the page bridge and directly. ask sends a JSON request to
 * bibleBridge and waits until the activity evaluates the script that calls the page's callback for
 * that reqId. It then cuts the text between the call's opening parenthesis and its closing "); }",
 * which gives the two JavaScript arguments exactly as written. The second test hands the manager a
 * context whose AssetManager is empty, so the manager falls back to its built-in lists and error
 * texts.
 */
package com.fenrira.orionbox

import android.content.ContextWrapper
import android.content.res.AssetManager
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test

class BibleTest : OrionTest() {
    private fun asset(path: String) = context.assets.open(path).bufferedReader().readText()

    /** What the page's callback for reqId receives: "data, error". */
    private fun ask(action: String, reqId: String, version: String? = null): String {
        val request = JSONObject().put("action", action).put("reqId", reqId)
        version?.let { request.put("version", it) }
        bridge.bibleBridge(request.toString())
        val call = "window.__orionBibleCallbacks['$reqId']("
        waitUntil { scriptsWith(call).isNotEmpty() }
        // single() fails if more than one recorded script calls this reqId's callback, so a
        // doubled answer is caught.
        return scriptsWith(call).single().substringAfter(call).substringBeforeLast("); }")
    }

    @Test
    fun bibleBridgeAnswersEachActionThroughThePageCallback() {
        launchOnline()
        assertEquals("[\"NBLA\",\"RV1960\"], null", ask("getVersions", "v"))
        assertEquals("[{\"number\":1,\"name\":\"Génesis\"},{\"number\":2,\"name\":\"Éxodo\"}], null", ask("getBooks", "b"))
        // The padded " RV1960 " still finds the bundled file, so the version is trimmed before
        // lookup; the data comes back as the raw asset text followed by a null error.
        assertEquals(asset("biblias/RV1960.json") + ", null", ask("getVersionData", "d", " RV1960 "))
        assertEquals("null, \"Versión no encontrada: KJV\"", ask("getVersionData", "k", "KJV"))
        assertEquals(asset("diccionarioHim.json") + ", null", ask("getHimnosData", "h"))
        assertEquals("null, \"Acción no reconocida: borrar\"", ask("borrar", "x"))
    }

    @Test
    fun withoutBibleAssetsTheBuiltInListsAndErrorsAreGiven() {
        val bare = object : ContextWrapper(context) {
            override fun getAssets() = AssetManager()
        }
        val answers = ConcurrentHashMap<String, Pair<String?, String?>>()
        val manager = BibleManager(bare)
        for (action in listOf("getVersions", "getBooks", "getHimnosData")) {
            // Answers arrive asynchronously, so they are collected in a concurrent map keyed by
            // reqId, which here is the action name, and awaited below.
            manager.handleAction(action, action, JSONObject()) { id, data, error -> answers[id] = data to error }
        }
        waitUntil { answers.size == 3 }
        assertEquals(listOf("RV1960", "NBLA", "DHH", "RV1995"), JSONArray(answers["getVersions"]!!.first).let { a -> (0 until a.length()).map { a.getString(it) } })
        val books = JSONArray(answers["getBooks"]!!.first)
        assertEquals(66, books.length())
        assertEquals("{\"number\":1,\"name\":\"Génesis\"}", books.getJSONObject(0).toString())
        assertEquals("{\"number\":66,\"name\":\"Apocalipsis\"}", books.getJSONObject(65).toString())
        assertEquals(null to "diccionarioHim no encontrado", answers["getHimnosData"])
    }
}
