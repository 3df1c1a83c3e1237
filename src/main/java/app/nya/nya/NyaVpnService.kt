/*
 * Runs the device-wide VPN as a foreground service. A start intent reads the saved profile JSON,
 * builds a TUN interface that routes all IPv4 traffic except this app's own, hands its descriptor
 * and the profile's config to the core, and then publishes state and per-second traffic into
 * VpnState. The tun, core and stats fields are set together and cleared together by halt, and
 * every start calls halt first. A stop intent, a revoked permission or a failed start each end
 * with halt, a final state and stopSelf.
 */
package app.nya.nya

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.VpnService
import android.os.ParcelFileDescriptor
import android.util.Log
import java.io.File
import java.util.Timer
import kotlin.concurrent.timer
import libv2ray.CoreController
import libv2ray.Libv2ray
import org.json.JSONObject

/**
 * The VPN: runs the proxy core over the device's TUN interface with the saved profile, and reports through
 * [VpnState].
 */
class NyaVpnService : VpnService() {
    private var tun: ParcelFileDescriptor? = null
    private var core: CoreController? = null
    private var stats: Timer? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Any intent without the stop action, a null intent included, starts a new session.
        if (intent?.action == ACTION_STOP) stopVpn() else startVpn()
        // START_NOT_STICKY: if the process is killed, Android does not recreate the service, so a
        // session never resumes by itself.
        return START_NOT_STICKY
    }

    override fun onRevoke() = stopVpn()

    override fun onDestroy() {
        // Stops only while a TUN is still open, so a service that has already stopped does not
        // publish idle a second time.
        if (tun != null) stopVpn()
        super.onDestroy()
    }

    private fun startVpn() {
        halt()
        VpnState.set("connecting")
        // A service started through startForegroundService must call startForeground promptly, so
        // this comes before any step that can fail. The app label is the title until the profile's
        // name is known.
        startForeground(1, notification(applicationInfo.loadLabel(packageManager).toString()))
        try {
            // The profile is the one object the Dart UI sends: id, name and the core's config.
            val profile = JSONObject(profileFile(this).readText())
            val name = profile.optString("name")
            // Same id 1, so this replaces the first notification's title rather than adding a
            // notification.
            startForeground(1, notification(name))
            prepareCore(this)
            val fd = Builder().setSession(name).setMtu(1500)
                .addAddress("10.7.0.1", 30).addRoute("0.0.0.0", 0).addDnsServer("10.7.0.2")
                .addDisallowedApplication(packageName)
                .establish() ?: throw IllegalStateException("The VPN is not allowed")
            tun = fd
            // A missing "config" key makes JSONObject.get throw, and that lands in the catch. The
            // config object reaches the core as its JSON text.
            core = Libv2ray.newCoreController().also { it.startLoop(profile.get("config").toString(), fd.fd) }
            VpnState.serverName = name
            VpnState.serverId = profile.optString("id")
            VpnState.startedAt = System.currentTimeMillis()
            // The totals start at zero for each session, and publishStats adds to them every
            // second.
            VpnState.uploadTotal = 0
            VpnState.downloadTotal = 0
            VpnState.set("connected")
            Log.i(TAG, "connected to $name")
            // Daemon timer: the first tick comes one second after connecting, then one tick every
            // second.
            stats = timer(daemon = true, initialDelay = 1000, period = 1000) { publishStats() }
        } catch (e: Exception) {
            Log.e(TAG, "start failed: $e")
            // Undoes whatever part of the start succeeded, for example a TUN that was established
            // before the core threw.
            halt()
            VpnState.set("error", e.message ?: e.toString())
            stopSelf()
        }
    }

    /** The core's traffic of the last second: the speeds, added to the totals. */
    private fun publishStats() {
        val current = core ?: return
        // Each tick's value is taken as the traffic since the previous tick, so it serves as the
        // speed and is added to the total. For example, ticks reading 1200 and then 0 leave
        // uploadTotal at 1200.
        VpnState.uploadSpeed = current.queryStats("proxy", "uplink")
        VpnState.downloadSpeed = current.queryStats("proxy", "downlink")
        VpnState.uploadTotal += VpnState.uploadSpeed
        VpnState.downloadTotal += VpnState.downloadSpeed
        VpnState.publish()
    }

    private fun stopVpn() {
        halt()
        Log.i(TAG, "stopped")
        VpnState.set("idle")
        stopSelf()
    }

    /** Stops the core and closes the TUN. */
    private fun halt() {
        // Each field is set to null after its teardown, so a second halt, or a halt before any
        // start, finds nothing to stop.
        stats?.cancel()
        stats = null
        core?.stopLoop()
        core = null
        tun?.close()
        tun = null
        stopForeground(STOP_FOREGROUND_REMOVE)
    }

    private fun notification(title: String): Notification {
        (getSystemService(NOTIFICATION_SERVICE) as NotificationManager)
            .createNotificationChannel(NotificationChannel("vpn", "VPN", NotificationManager.IMPORTANCE_LOW))
        // Creating the "vpn" channel again on each call only updates the existing channel.
        return Notification.Builder(this, "vpn").setSmallIcon(R.drawable.ic_stat_nya).setContentTitle(title).setOngoing(true).build()
    }

    companion object {
        private const val TAG = "NyaVpn"
        private const val ACTION_STOP = "app.nya.nya.STOP"

        /**
         * startVpn reads this file on every start; if it is missing or not a JSON object, the
         * start ends in the error state.
         */
        fun profileFile(context: Context) = File(context.filesDir, "last_profile.json")

        fun start(context: Context) {
            // A foreground-service start, which is why startVpn calls startForeground before doing
            // anything else.
            context.startForegroundService(Intent(context, NyaVpnService::class.java))
        }

        fun stop(context: Context) {
            // The stop request is a plain startService; onStartCommand sees the stop action and
            // tears the session down.
            context.startService(Intent(context, NyaVpnService::class.java).setAction(ACTION_STOP))
        }

        fun prepareCore(context: Context) = Libv2ray.initCoreEnv(File(context.filesDir, "core").path)
    }
}
