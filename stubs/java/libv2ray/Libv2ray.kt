/*
 * Stand-in for libv2ray, the proxy core (a Go library that is not served). It does the plain part of each call:
 * it checks that a config is JSON, logs under GoLog as the Go side does, times real HTTP requests and counts the
 * bytes that reach it through the TUN. It proxies nothing.
 */
package libv2ray

import android.util.Log
import java.io.File
import java.io.FileInputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.atomic.AtomicLong
import org.json.JSONObject
import kotlin.concurrent.thread

object Libv2ray {
    /** Readies the core's data folder. */
    @JvmStatic
    fun initCoreEnv(envPath: String) {
        File(envPath).mkdirs()
    }

    @JvmStatic
    fun checkVersionX() = "Lib v2ray stand-in 1.0"

    /** The time in ms of one HTTP request to [url]; it throws when the request fails. */
    @JvmStatic
    fun measureOutboundDelay(config: String, url: String): Long {
        JSONObject(config)
        val start = System.nanoTime()
        val connection = URL(url).openConnection() as HttpURLConnection
        try {
            connection.connectTimeout = 5000
            connection.readTimeout = 5000
            check(connection.responseCode < 400) { "HTTP ${connection.responseCode}" }
        } finally {
            connection.disconnect()
        }
        return (System.nanoTime() - start) / 1_000_000
    }

    @JvmStatic
    fun newCoreController() = CoreController()
}

class CoreController {
    private val uplink = AtomicLong()

    @Volatile
    private var running = false

    /** Starts on [config] with the TUN's descriptor [tunFd]: what the device sends there counts as uplink. */
    fun startLoop(config: String, tunFd: Int) {
        JSONObject(config)
        running = true
        Log.i("GoLog", "core started")
        val tun = FileInputStream("/proc/self/fd/$tunFd")
        thread(isDaemon = true) {
            tun.use {
                val packet = ByteArray(1500)
                while (running) {
                    val read = tun.read(packet)
                    if (read > 0) uplink.addAndGet(read.toLong()) else Thread.sleep(100)
                }
            }
        }
    }

    fun stopLoop() {
        running = false
        Log.i("GoLog", "core stopped")
    }

    /** The bytes of [tag]'s [direct] ("uplink" or "downlink") since the last query. */
    fun queryStats(tag: String, direct: String) = if (direct == "uplink") uplink.getAndSet(0) else 0L
}
