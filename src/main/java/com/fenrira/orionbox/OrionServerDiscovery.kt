/*
 * Keeps track of whether an OrionBox server is reachable on the local network, and finds it again
 * when it stops answering. startDiscovery picks a starting URL from saved preferences, reports it,
 * and starts a watchdog that TCP-probes that URL on a background pool and reschedules itself
 * through the main-thread handler. After five failed probes in a row, the watchdog calls
 * discoverServer. That tries a fixed candidate list, then a UDP broadcast, then an mDNS query, and
 * finally the local addresses sharing the first three octets, stopping at the first host that
 * accepts a connection. onFound stores the winner in the shared fields and in preferences, and
 * each reported change reaches the caller's callback on the main thread. release stops the loop,
 * the pool and the multicast lock.
 */
package com.fenrira.orionbox

import android.content.Context
import android.net.wifi.WifiManager
import android.os.Handler
import android.os.Looper
import android.util.Log
import java.net.Inet4Address
import java.net.InetSocketAddress
import java.net.NetworkInterface
import java.net.Socket
import java.net.URI
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

class OrionServerDiscovery(private val context: Context) {

    /**
     * Set by startDiscovery; while it is null, dispatchStatus posts work that does nothing.
     */
    private var onStatusCallback: ((Boolean, String) -> Unit)? = null
    /**
     * Six threads shared by watchdog cycles, the discovery task and its probes; release shuts it
     * down for good.
     */
    private val executor: ExecutorService = Executors.newFixedThreadPool(6)
    /**
     * Delivers callbacks on the UI thread and also acts as the timer that spaces watchdog cycles
     * and delays the isScanning reset.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Once true it stays true; checked before each cycle is scheduled and by subnet probe tasks to
     * skip work.
     */
    private var isDestroyed = false
    /**
     * Kept from startDiscovery so release can let go of it.
     */
    private var multicastLock: WifiManager.MulticastLock? = null
    /**
     * Keeps at most one discoverServer task running; cleared on the main thread 2s after a scan
     * finishes.
     */
    private val isScanning = AtomicBoolean(false)

    /**
     * Estado de conectividad.
     * Inicia en false y solo cambia a true cuando el servidor responde.
     */
    @Volatile private var isOnline = false
    /**
     * URL the watchdog probes; replaced only by startDiscovery and onFound.
     */
    @Volatile private var activeServerUrl: String? = null
    /**
     * Failed watchdog probes in a row; reset by any successful probe or by onFound.
     */
    @Volatile private var consecutiveFailures = 0

    companion object {
        private const val TAG = "OrionBox_Discovery"
    }

    /**
     * Reads the volatile flag set by the watchdog and onFound, so it can be called from any
     * thread.
     */
    fun isServerOnline(): Boolean {
        return isOnline
    }

    fun startDiscovery(callback: (Boolean, String) -> Unit) {
        // Stored before the first dispatchStatus so the initial report reaches the caller.
        onStatusCallback = callback
        // Taken before any probing so that multicast replies used by later discovery steps can be
        // received.
        acquireMulticastLock()

        // Load last successful server URL or default baseline
        val prefs = context.getSharedPreferences("orionbox_prefs", Context.MODE_PRIVATE)
        val lastUrl = prefs.getString("last_server_url", null)
        // An empty saved string is treated like a missing one and falls back to the built-in
        // default.
        val initialUrl = if (!lastUrl.isNullOrEmpty()) lastUrl else "http://10.0.0.108:8000"
        // Set before the watchdog starts so its first probe targets this URL.
        this.activeServerUrl = initialUrl

        // Report the initial URL with the state verified so far; the watchdog reports it online
        dispatchStatus(isOnline, initialUrl)
        // The watchdog is the only caller of discoverServer, so no scan runs until five probes
        // have failed.
        startWatchdogLoop()
    }

    /**
     * Background watchdog every 5s (or 10s if already online).
     * Pings only the active connected IP address to confirm connectivity.
     * Resets attempts to 0 on success. Marks the server offline after 5 consecutive failures.
     */
    private fun startWatchdogLoop() {
        // Also ends the chain after release, because each cycle re-enters here from a delayed
        // main-thread post.
        if (isDestroyed) return
        // The probe can block for 1500 ms, so it runs on the pool rather than on the main thread
        // that schedules the next cycle.
        executor.execute {
            try {
                // Read once into a local so the probe, log and status all use the same URL even if
                // onFound replaces it mid-cycle.
                val currentUrl = activeServerUrl
                // Direct ping of active IP address; a missing URL counts as a failure
                if (!currentUrl.isNullOrEmpty() && probeSocket(currentUrl, 1500)) {
                    // Ping success! Reset failure counter and set verified online
                    consecutiveFailures = 0
                    // Only the offline-to-online transition is reported, so a server that stays
                    // online produces no repeated callbacks.
                    if (!isOnline) {
                        isOnline = true
                        Log.d(TAG, "🟢 Servidor activo responde: $currentUrl")
                        dispatchStatus(true, currentUrl)
                    }
                } else {
                    // Ping failed / packet drop!
                    consecutiveFailures++
                    if (consecutiveFailures >= 5) {
                        // 5 consecutive failures reached -> report disconnection
                        if (isOnline) {
                            isOnline = false
                            Log.d(TAG, "⚪ Servidor desconectado tras 5 reintentos fallidos.")
                            // The fallback keeps the callback argument non-null when no URL was
                            // ever set.
                            dispatchStatus(false, currentUrl ?: "http://10.0.0.108:8000")
                        }
                        // Rediscover the server in case its IP changed
                        discoverServer()
                    }
                }
            } catch (e: Exception) {
                Log.w(TAG, "Error en watchdog: ${e.message}")
            }

            // Schedule next cycle: 5.0s if offline, 10.0s if online
            if (!isDestroyed) {
                // Example: while online, cycles are 10s apart, so the fifth failure, and the first
                // scan, comes about 40s after the first failure plus probe time.
                val delay = if (isOnline) 10000L else 5000L
                mainHandler.postDelayed({
                    startWatchdogLoop()
                }, delay)
            }
        }
    }

    /**
     * Rapid concurrent network discovery (runs when watchdog detects a disconnect).
     */
    private fun discoverServer() {
        // compareAndSet checks and claims the flag in one step, so two watchdog cycles cannot
        // start overlapping scans.
        if (!isScanning.compareAndSet(false, true)) {
            return // Discovery scan already ongoing
        }

        executor.execute {
            try {
                // Re-read here because onFound may have saved a newer URL since startDiscovery.
                val prefs = context.getSharedPreferences("orionbox_prefs", Context.MODE_PRIVATE)
                val lastUrl = prefs.getString("last_server_url", null)

                // Candidates: Active URL (last tried), last saved URL and known default URLs
                val candidates = listOfNotNull(
                    activeServerUrl,
                    lastUrl,
                    "http://10.0.0.108:8000",
                    "http://192.168.1.100:8000",
                    "http://192.168.0.100:8000",
                    "http://orionbox.local:8000"
                ).distinct()

                // 1. Rapidly probe candidate URLs
                for (url in candidates) {
                    // distinct() stops a URL that is both active and saved from being probed
                    // twice; candidates are tried in list order with a 600 ms timeout.
                    if (probeSocket(url, 600)) {
                        onFound(url)
                        // return@execute leaves the task lambda; the finally block below still
                        // schedules the isScanning reset.
                        return@execute
                    }
                }

                // 1.5 UDP localized subnet ping (zero-config broadcasting)
                try {
                    // Any reply to the broadcast counts; its sender is then checked with a TCP
                    // probe on port 8000.
                    val udpIp = queryUdpBroadcast()
                    if (udpIp != null) {
                        val candidate = "http://$udpIp:8000"
                        if (probeSocket(candidate, 800)) {
                            onFound(candidate)
                            return@execute
                        }
                    }
                } catch(_:Exception){}

                // 2. Rapid mDNS zero-config resolving of orionbox.local
                try {
                    // Same pattern as the broadcast, and an exception in either step just falls
                    // through to the next one.
                    val mdnsIp = queryMdns()
                    if (mdnsIp != null) {
                        val candidate = "http://$mdnsIp:8000"
                        if (probeSocket(candidate, 800)) {
                            onFound(candidate)
                            return@execute
                        }
                    }
                } catch(_:Exception){}

                // 3. Fast parallel subnet scan limited to 3000ms max duration
                val myIp = getLocalIpAddress()
                // Without an IPv4 address containing a dot there is no prefix, so the scan is
                // skipped and the task ends with nothing found.
                if (myIp != null && myIp.contains(".")) {
                    val subnetPrefix = myIp.substringBeforeLast(".") + "."

                    val scanExec = Executors.newFixedThreadPool(8)
                    val foundUrl = AtomicReference<String?>(null)
                    // One count per target, including the skipped own address, so the latch
                    // reaches zero once every address has been handled.
                    val latch = java.util.concurrent.CountDownLatch(254)

                    for (i in 1..254) {
                        val targetIp = "$subnetPrefix$i"
                        if (targetIp == myIp) {
                            latch.countDown()
                            continue
                        }
                        scanExec.execute {
                            try {
                                // Exits early once another task found a server, the watchdog
                                // reported online, or release ran; the finally still counts down.
                                if (foundUrl.get() != null || isDestroyed || isOnline) return@execute
                                val testUrl = "http://$targetIp:8000"
                                if (probeSocket(testUrl, 400)) {
                                    // compareAndSet keeps the first address that answered if
                                    // several do.
                                    foundUrl.compareAndSet(null, testUrl)
                                }
                            } catch (_: Exception) {
                            } finally {
                                latch.countDown()
                            }
                        }
                    }

                    try {
                        // Example: if every probe times out, 8 threads at 400 ms each cover about
                        // 60 addresses in 3000 ms, so the wait ends on the timeout.
                        latch.await(3000, TimeUnit.MILLISECONDS)
                    } catch (_: Exception) {}
                    // Interrupts probe tasks still running and drops queued ones once the wait is
                    // over.
                    scanExec.shutdownNow()

                    val result = foundUrl.get()
                    if (result != null) {
                        onFound(result)
                        return@execute
                    }
                }
            } finally {
                // The 2s delay keeps a new scan from starting right after this one ends.
                mainHandler.postDelayed({
                    isScanning.set(false)
                }, 2000)
            }
        }
    }

    /**
     * Broadcasts to port 8000 and waits up to 500 ms for one reply; the reply's content is not
     * checked, only its sender address.
     */
    private fun queryUdpBroadcast(): String? {
        var socket: java.net.DatagramSocket? = null
        try {
            socket = java.net.DatagramSocket()
            socket.broadcast = true
            socket.soTimeout = 500
            val ping = "ORIONBOX_DISCOVER_PING".toByteArray()
            val packet = java.net.DatagramPacket(ping, ping.size, java.net.InetAddress.getByName("255.255.255.255"), 8000)
            socket.send(packet)
            
            val buf = ByteArray(1024)
            val rec = java.net.DatagramPacket(buf, buf.size)
            socket.receive(rec)
            val senderIp = rec.address?.hostAddress
            // A loopback sender is ignored and the method returns null.
            if (!senderIp.isNullOrEmpty() && !senderIp.startsWith("127.")) {
                try { socket.close() } catch(_:Exception){}
                return senderIp
            }
        } catch (_: Exception) {} finally {
            try { socket?.close() } catch(_:Exception){}
        }
        return null
    }

    /**
     * Runs on a pool thread; finding the URL that is already active while online changes nothing,
     * so repeated finds neither rewrite preferences nor notify again.
     */
    private fun onFound(url: String) {
        if (activeServerUrl != url || !isOnline) {
            activeServerUrl = url
            isOnline = true
            consecutiveFailures = 0
            Log.d(TAG, "🎯 Servidor OrionBox conectado: $url")
            
            // Save successful URL for next start
            context.getSharedPreferences("orionbox_prefs", Context.MODE_PRIVATE).edit()
                .putString("last_server_url", url)
                .apply()

            // Posted after the fields and preference are updated, so the callback already sees
            // isServerOnline() as true.
            dispatchStatus(true, url)
        }
    }

    /**
     * Posted rather than called directly, so the callback runs on the main thread whichever thread
     * reports the change.
     */
    private fun dispatchStatus(connected: Boolean, url: String) {
        mainHandler.post {
            onStatusCallback?.invoke(connected, url)
        }
    }

    /**
     * Success means only that a TCP connection to host and port was accepted; nothing is sent, and
     * any parse, resolve or connect error gives false.
     */
    private fun probeSocket(urlStr: String, timeout: Int = 1500): Boolean {
        var socket: Socket? = null
        return try {
            val uri = URI(urlStr)
            val host = uri.host ?: return false
            val port = if (uri.port != -1) uri.port else 8000

            socket = Socket()
            socket.connect(InetSocketAddress(host, port), timeout)
            true
        } catch (e: Exception) {
            false
        } finally {
            try { socket?.close() } catch(_:Exception){}
        }
    }

    /**
     * Sends the fixed query bytes to the mDNS group on port 5353 and returns the first
     * non-loopback sender within 800 ms, or null on timeout or error.
     */
    private fun queryMdns(): String? {
        var socket: java.net.DatagramSocket? = null
        return try {
            val mDnsGroup = java.net.InetAddress.getByName("224.0.0.251")
            val query = byteArrayOf(
                0, 0, 0, 0,
                0, 1,
                0, 0,
                0, 0,
                0, 0,
                8, 'o'.code.toByte(), 'r'.code.toByte(), 'i'.code.toByte(), 'o'.code.toByte(), 'n'.code.toByte(), 'b'.code.toByte(), 'o'.code.toByte(), 'x'.code.toByte(),
                5, 'l'.code.toByte(), 'o'.code.toByte(), 'c'.code.toByte(), 'a'.code.toByte(), 'l'.code.toByte(),
                0,
                0, 1,
                0, 1
            )
            socket = java.net.DatagramSocket()
            socket.soTimeout = 800
            socket.send(java.net.DatagramPacket(query, query.size, mDnsGroup, 5353))
            val buffer = ByteArray(1024)
            val pack = java.net.DatagramPacket(buffer, buffer.size)
            socket.receive(pack)
            val sender = pack.address.hostAddress
            if (!sender.isNullOrEmpty() && !sender.startsWith("127.")) {
                try { socket.close() } catch(_:Exception){}
                return sender
            }
            null
        } catch (_: Exception) {
            null
        } finally {
            try { socket?.close() } catch(_:Exception){}
        }
    }

    /**
     * Any failure, including a missing Wi-Fi service, leaves multicastLock null, and discovery
     * goes on without it.
     */
    private fun acquireMulticastLock() {
        try {
            val wifiManager = context.applicationContext.getSystemService(
                Context.WIFI_SERVICE
            ) as? WifiManager
            if (wifiManager != null) {
                val lock = wifiManager.createMulticastLock("OrionBoxMulticastLock")
                lock.setReferenceCounted(true)
                lock.acquire()
                multicastLock = lock
            }
        } catch (e: Exception) {
            // Ignore
        }
    }

    /**
     * Returns the first IPv4 address of the first interface that is up and not loopback, in
     * enumeration order, or null if there is none or on error.
     */
    private fun getLocalIpAddress(): String? {
        try {
            val interfaces = NetworkInterface.getNetworkInterfaces()
            while (interfaces.hasMoreElements()) {
                val network = interfaces.nextElement()
                if (!network.isUp || network.isLoopback) continue
                val addresses = network.getInetAddresses()
                while (addresses.hasMoreElements()) {
                    val address = addresses.nextElement()
                    if (!address.isLoopbackAddress && address is Inet4Address) {
                        val ip = address.hostAddress
                        if (ip != null && !ip.startsWith("127.")) {
                            return ip
                        }
                    }
                }
            }
        } catch (e: Exception) {
            // Ignore
        }
        return null
    }

    /**
     * After this the instance stays stopped: startWatchdogLoop returns at once and the pool takes
     * no new tasks.
     */
    fun release() {
        isDestroyed = true
        // Drops the scheduled watchdog cycle, pending status dispatches and the pending isScanning
        // reset. Tasks already running see isDestroyed and do not reschedule; the pool's threads end.
        mainHandler.removeCallbacksAndMessages(null)
        executor.shutdownNow()
        try {
            // The isHeld check skips the release when the lock was never acquired or is already
            // released.
            if (multicastLock?.isHeld == true) {
                multicastLock?.release()
            }
        } catch (e: Exception) {
            // Ignore
        }
    }
}
