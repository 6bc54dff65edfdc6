/*
 * Serves Bible and hymn data read from app assets to a callback-based request handler.
 * handleAction runs each request on a thread pool, picks the work by action string and reports a
 * result string or an error message together with the request id. Version texts and the hymn
 * dictionary are read once and then kept in one shared in-memory map. The version list and the
 * book list are rebuilt on every call, with built-in fallbacks when the assets are missing or
 * unreadable.
 */
package com.fenrira.orionbox

import android.content.Context
import android.util.Log
import org.json.JSONArray
import org.json.JSONObject
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors

class BibleManager(private val context: Context) {
    /**
     * A cached pool creates threads as needed, so onResult runs on a pool thread rather than on
     * the caller's thread.
     */
    private val executor = Executors.newCachedThreadPool()
    /**
     * Concurrent map because pool threads read and write it at the same time; two simultaneous
     * misses may both read the asset, and the last write wins.
     */
    private val memoryCache = ConcurrentHashMap<String, String>()

    /**
     * onResult receives (reqId, data, error), and in every branch one of data or error is null.
     */
    fun handleAction(action: String, reqId: String, params: JSONObject, onResult: (String, String?, String?) -> Unit) {
        executor.execute {
            try {
                when (action) {
                    "getVersions" -> onResult(reqId, getVersions().toString(), null)
                    "getBooks" -> onResult(reqId, getBooks().toString(), null)
                    "getVersionData" -> {
                        // A missing version becomes an empty string, which reaches the asset
                        // lookup as biblias/.json.
                        val version = params.optString("version", "").trim()
                        val dataJson = getVersionData(version)
                        if (dataJson != null) onResult(reqId, dataJson, null)
                        else onResult(reqId, null, "Versión no encontrada: $version")
                    }
                    "getHimnosData" -> {
                        val himnos = getHimnosData()
                        if (himnos != null) onResult(reqId, himnos, null)
                        else onResult(reqId, null, "diccionarioHim no encontrado")
                    }
                    else -> onResult(reqId, null, "Acción no reconocida: $action")
                }
            } catch (e: Exception) {
                Log.e(TAG, "Error procesando acción $action", e)
                // Exceptions without a message are reported as a generic text, so the error
                // argument is not null.
                onResult(reqId, null, e.message ?: "Error desconocido")
            }
        }
    }

    private fun getVersions(): JSONArray {
        val outArray = JSONArray()
        try {
            // list may return null, which is treated as an empty folder.
            val files = context.assets.list("biblias") ?: emptyArray()
            // A LinkedHashSet keeps listing order and stores one entry when both X.json and X.bi
            // exist.
            val list = LinkedHashSet<String>()
            files.forEach { name ->
                if (name.endsWith(".json") && name != "libros.json") list.add(name.removeSuffix(".json"))
                else if (name.endsWith(".bi")) list.add(name.removeSuffix(".bi"))
            }
            // An empty folder, or one with no matching files, yields these four names.
            if (list.isEmpty()) list.addAll(listOf("RV1960", "NBLA", "DHH", "RV1995"))
            list.forEach { outArray.put(it) }
        } catch (_: Exception) { listOf("RV1960", "NBLA", "DHH", "RV1995").forEach { outArray.put(it) } }
        return outArray
    }

    private fun getBooks(): JSONArray {
        val outArray = JSONArray()
        // Falls back to defaultLibros when the file is missing or unparseable, holds a non-string
        // entry, or is an empty array.
        val bookNames = try {
            val libContent = context.assets.open("biblias/libros.json").bufferedReader().use { it.readText() }
            val arr = JSONArray(libContent)
            (0 until arr.length()).map { arr.getString(it) }.ifEmpty { defaultLibros }
        } catch (_: Exception) { defaultLibros }
        // Numbers are 1-based by position: the first name gets 1 and the 66th gets 66.
        bookNames.forEachIndexed { i, name -> outArray.put(JSONObject().apply { put("number", i + 1); put("name", name) }) }
        return outArray
    }

    private fun getHimnosData(): String? {
        // A cache hit returns without touching the assets.
        memoryCache["diccionarioHim"]?.let { return it }
        val content = try {
            context.assets.open("diccionarioHim.json").bufferedReader(Charsets.UTF_8).use { it.readText() }
        } catch (e: Exception) {
            Log.e(TAG, "No se pudo leer diccionarioHim.json", e)
            // A failed read is not cached, so the next call tries the asset again.
            return null
        }
        memoryCache["diccionarioHim"] = content
        return content
    }

    private fun getVersionData(version: String): String? {
        memoryCache[version]?.let { return it }
        try {
            // The version string goes directly into the asset path.
            val content = context.assets.open("biblias/${version}.json").bufferedReader().use { it.readText() }
            memoryCache[version] = content
            Log.d(TAG, "Versión $version cargada desde JSON en assets")
            return content
        } catch (_: Exception) { Log.w(TAG, "No se encontró biblias/${version}.json") }
        return null
    }

    companion object {
        private const val TAG = "OrionBox_Bible"

        /**
         * 66 book names in canonical order, used whenever libros.json gives nothing usable.
         */
        private val defaultLibros = listOf(
            "Génesis", "Éxodo", "Levítico", "Números", "Deuteronomio",
            "Josué", "Jueces", "Rut", "1 Samuel", "2 Samuel",
            "1 Reyes", "2 Reyes", "1 Crónicas", "2 Crónicas", "Esdras",
            "Nehemías", "Ester", "Job", "Salmos", "Proverbios",
            "Eclesiastés", "Cantares", "Isaías", "Jeremías", "Lamentaciones",
            "Ezequiel", "Daniel", "Oseas", "Joel", "Amós",
            "Abdías", "Jonás", "Miqueas", "Nahúm", "Habacuc",
            "Sofonías", "Hageo", "Zacarías", "Malaquías", "Mateo",
            "Marcos", "Lucas", "Juan", "Hechos", "Romanos",
            "1 Corintios", "2 Corintios", "Gálatas", "Efesios", "Filipenses",
            "Colosenses", "1 Tesalonicenses", "2 Tesalonicenses", "1 Timoteo", "2 Timoteo",
            "Tito", "Filemón", "Hebreos", "Santiago", "1 Pedro",
            "2 Pedro", "1 Juan", "2 Juan", "3 Juan", "Judas", "Apocalipsis"
        )
    }
}
