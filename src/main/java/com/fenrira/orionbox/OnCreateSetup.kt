/*
 * Creates the activity's managers, then on the main thread sets gesture exclusion, starts
 * discovery, requests permissions and checks for updates.
 */
package com.fenrira.orionbox

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun MainActivity.setupOnCreate() {
    // ── Inicializar managers ──
    bibleManager = BibleManager(this)
    discovery = OrionServerDiscovery(this)
    apkUpdateManager = APKUpdateManager(this)

    // These calls switch to the main dispatcher whatever context the caller uses.
    withContext(Dispatchers.Main) {
        configureEdgeGestureExclusion()
        startServerDiscovery()
        solicitarPermisosBase()
        apkUpdateManager.checkForAppUpdate()
    }
}
