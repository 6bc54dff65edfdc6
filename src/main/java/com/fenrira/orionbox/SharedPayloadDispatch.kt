/*
 * Sends a shared payload to the WebView once it has loaded, otherwise stores it as pending.
 */
package com.fenrira.orionbox

fun MainActivity.dispatchSharedPayload(payload: String) {
    if (webView.progress < 100) {
        pendingSharedPayloadJson = payload
    } else {
        pendingSharedPayloadJson = null
        dispatchSharedPayloadToWebView(payload)
    }
}
