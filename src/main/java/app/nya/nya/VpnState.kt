package app.nya.nya

import android.os.Handler
import android.os.Looper

/**
 * Process-wide VPN status.
 *
 * Change notifications are delivered on the main thread.
 */
object VpnState {
    var state = "idle"
    var error: String? = null
    var serverName = ""
    var serverId = ""

    var startedAt = 0L

    var notice: String? = null

    var uploadTotal = 0L

    var downloadTotal = 0L

    var uploadSpeed = 0L

    var downloadSpeed = 0L

    private val main = Handler(Looper.getMainLooper())
    private val listeners = mutableSetOf<(Map<String, Any?>) -> Unit>()

    fun snapshot(): Map<String, Any?> = mapOf(
        "state" to state,
        "error" to error,
        "serverName" to serverName,
        "serverId" to serverId,
        "notice" to notice,
        "startedAt" to startedAt,
        "up" to uploadTotal,
        "down" to downloadTotal,
        "upSpeed" to uploadSpeed,
        "downSpeed" to downloadSpeed
    )

    /** The listener gets the current state right away, then every published change on the main thread. */
    fun listen(f: (Map<String, Any?>) -> Unit) {
        listeners.add(f)
        // The first snapshot is delivered on the caller's thread, not posted to the main thread.
        f(snapshot())
    }

    fun clearListeners() {
        listeners.clear()
    }

    /** Push the current state to listeners. Safe to call from any thread. */
    fun publish() {
        // The snapshot is taken now, so listeners get the values as they were at this call, not as
        // they are when the post runs.
        val snap = snapshot()
        main.post {
            // Iterating over a copy lets a listener add or clear listeners during delivery.
            for (f in ArrayList(listeners)) f(snap)
        }
    }

    /**
     * Move to [newState] and notify. Non-connected states reset the live speeds.
     */
    fun set(newState: String, errorMessage: String? = null) {
        state = newState
        error = errorMessage
        // Every state other than "connected" zeroes the speeds but keeps the upload and download
        // totals.
        if (newState != "connected") {
            uploadSpeed = 0
            downloadSpeed = 0
        }
        publish()
    }
}
