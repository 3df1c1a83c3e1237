/*
 * Drives NyaVpnService through Start the way the app does and checks the states it publishes.
 * After listen, the host prints each state event, so states() gives every published state in
 * order. Each test ends with a stop, so no session outlives it.
 */
package app.nya.nya

import android.app.NotificationManager
import java.io.FileOutputStream
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment.getApplication
import org.robolectric.Shadows.shadowOf
import stubs.ShadowVpnBuilder

/** The VPN service's jobs, started as the app starts it: from the channel, after boot and from the tile. */
@RunWith(RobolectricTestRunner::class)
class VpnJobsTest {
    private val host = Start()
    /**
     * The profile is itself a JSON string inside the argument object, and its config is an object.
     */
    private val start = """start {"profile": "{\"id\": \"s1\", \"name\": \"Tokyo\", \"config\": {\"log\": {}}}"}"""

    /**
     * Uses a text search rather than JSON parsing: it takes the value after the first "state":" in
     * each line.
     */
    private fun states() = host.out.filter { it.startsWith("state: ") }.map { it.substringAfter("\"state\":\"").substringBefore('"') }

    @After
    fun stop() = host.play("stop")

    @Test
    fun startConnectsWithTheProfileAndStopGoesIdle() {
        host.play("listen")
        host.play("consent yes")
        host.play(start)
        // The first idle is printed before the start, and connecting then adds connecting and
        // connected.
        assertEquals(listOf("idle", "connecting", "connected"), states())
        val status = host.call("status", null) as Map<*, *>
        assertEquals(listOf("connected", "Tokyo", "s1"), listOf(status["state"], status["serverName"], status["serverId"]))
        val notifications = shadowOf(getApplication().getSystemService(NotificationManager::class.java))
        assertEquals(R.drawable.ic_stat_nya, notifications.allNotifications.single().smallIcon.resId)
        host.play("stop")
        // The notification goes away because halt calls stopForeground with
        // STOP_FOREGROUND_REMOVE.
        assertEquals(listOf("idle", 0), listOf(states().last(), notifications.size()))
    }

    @Test
    fun trafficThroughTheTunIsCounted() {
        host.play("consent yes")
        host.play(start)
        // Writes one 1200-byte packet into the TUN's device, which the service then reports as
        // upload.
        FileOutputStream(ShadowVpnBuilder.device.fileDescriptor).write(ByteArray(1200))
        // Polls for about three seconds so that at least one one-second stats tick runs. The total
        // stays at 1200 because later ticks add 0.
        repeat(30) {
            Thread.sleep(100)
            host.settle()
        }
        assertEquals(1200L, (host.call("status", null) as Map<*, *>)["up"])
    }

    @Test
    fun aProfileTheCoreCannotTakeIsAnError() {
        host.play("consent yes")
        host.play("""start {"profile": "{\"name\": \"A\", \"config\": \"not json\"}"}""")
        // The core rejects a config that is a plain string, and its exception message becomes
        // VpnState.error.
        assertEquals(listOf("error", "Value not of type java.lang.String cannot be converted to JSONObject"), listOf(VpnState.state, VpnState.error))
        // A profile that is not JSON at all fails as well.
        host.play("""start {"profile": "nothing"}""")
        assertEquals("error", VpnState.state)
    }

    @Test
    fun bootStartsOnlyWithAutoBootConsentAndProfile() {
        host.play("listen")
        host.play("setAutoBoot true")
        host.play("boot")
        host.play("consent yes")
        host.play("boot")
        host.play("setAutoBoot false")
        host.play(start)
        host.play("stop")
        host.play("boot")
        // The first boot lacks consent, the second lacks a saved profile and the third lacks
        // auto-boot. Only once all three hold does a boot connect.
        assertEquals(listOf("idle", "connecting", "connected", "idle"), states())
        host.play("setAutoBoot true")
        host.play("boot")
        assertEquals("connected", states().last())
    }

    @Test
    fun tileShowsAndTogglesTheVpn() {
        host.play("click")
        // Without consent, a click opens MainActivity instead of connecting.
        assertEquals("activity: #Intent;launchFlags=0x10000000;component=app.nya.nya/.MainActivity;end", host.out.last())
        host.play("consent yes")
        host.play(start)
        host.play("tile")
        assertEquals("tile: active", host.out.last())
        host.play("click")
        assertEquals("idle", VpnState.state)
        host.play("tile")
        assertEquals("tile: inactive", host.out.last())
        // A click while inactive connects again with the saved profile.
        host.play("click")
        assertEquals("connected", VpnState.state)
    }
}
