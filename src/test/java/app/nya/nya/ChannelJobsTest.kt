/*
 * Tests MainActivity's nya/vpn method channel through Start, which replays script lines and
 * records every printed line in out. Each test reads its answers from the recorded "reply: " lines
 * and checks the activities and "dart:" lines that the host printed. JUnit creates a new instance
 * for each test, so each test gets its own host.
 */
package app.nya.nya

import android.provider.Settings
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.security.MessageDigest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment.getApplication

/** MainActivity's jobs on nya/vpn, with the start's host playing the Dart UI's part. */
@RunWith(RobolectricTestRunner::class)
class ChannelJobsTest {
    private val host = Start()

    private fun reply(line: String): String {
        host.play(line)
        // Takes the newest reply, since out keeps every line printed so far. The text is
        // JSONObject.wrap's string form, so booleans and null arrive as "true", "false" and
        // "null".
        return host.out.last { it.startsWith("reply: ") }.removePrefix("reply: ")
    }

    @Test
    fun linkIsTakenOnceAndLaterLinksReachDart() {
        host.play("open nya://a")
        assertEquals("nya://a", reply("takeLink"))
        // A link that came with the opening intent is handed out once; the next takeLink gives
        // null.
        assertEquals("null", reply("takeLink"))
        // A link that arrives later is pushed to Dart instead of being kept for takeLink.
        host.play("link nya://b")
        assertTrue(host.out.contains("dart: link nya://b"))
    }

    @Test
    fun prepareAsksForConsentAndGivesItsAnswer() {
        host.play("prepare")
        // Before consent, the host's prepare result is the consent-dialog intent, so prepare
        // starts that dialog and waits.
        assertTrue(host.out.contains("activity: #Intent;component=com.android.vpndialogs/.ConfirmDialog;end"))
        assertEquals("false", reply("consent no"))
        host.play("prepare")
        assertEquals("true", reply("consent yes"))
        // Once consent has been given, prepare answers true at once.
        assertEquals("true", reply("prepare"))
    }

    @Test
    fun logsShowTheCoreAndVpnLinesUntilCleared() {
        host.play("consent yes")
        host.play("""start {"profile": "{\"name\": \"A\", \"config\": {}}"}""")
        // The core's line must come before the service's line, each in tag/message form.
        assertTrue(reply("logs").contains("I/GoLog: core started\nI/NyaVpn: connected to A\n"))
        assertEquals("true", reply("clearLogs"))
        assertEquals("", reply("logs"))
        // Ends the session so its core and stats timer do not outlive the test.
        host.play("stop")
    }

    @Test
    fun measureTimesTheRequestOrGivesMinusOne() {
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // Port 0 lets the OS pick a free port. The handler answers 204, and the length -1 means
        // there is no body.
        server.createContext("/") { it.sendResponseHeaders(204, -1); it.close() }
        server.start()
        val measure = """measure {"config": "{}", "url": "http://127.0.0.1:${server.address.port}/"}"""
        assertTrue(reply(measure).toLong() >= 0)
        server.stop(0)
        // Once the server is stopped the request fails, and measure reports -1.
        assertEquals("-1", reply(measure))
    }

    @Test
    fun appsAreTheLaunchableOthersSortedByName() {
        host.play("app org.b zeta")
        host.play("app org.a Alpha system")
        host.play("app org.c beta")
        assertEquals(
            """[{"package":"org.a","name":"Alpha","system":true},{"package":"org.c","name":"beta","system":false},""" +
                """{"package":"org.b","name":"zeta","system":false}]""",
            reply("apps")
        )
    }

    @Test
    fun installApkServesTheUpdatesFolderOnly() {
        host.play("open")
        val apk = File(getApplication().cacheDir, "nya.apk").apply { writeText("apk") }
        // A file in the cache folder is served as a content URI from the updates provider, with
        // the package-archive type.
        assertEquals("true", reply("""installApk {"path": "$apk"}"""))
        assertTrue(host.out.last().startsWith("activity: content://app.nya.nya.updates/updates/nya.apk#Intent;type=application/vnd.android.package-archive;"))
        // A path outside that folder is refused with false.
        assertEquals("false", reply("""installApk {"path": "/etc/hosts"}"""))
    }

    @Test
    fun deviceReportsTheHashedIdAndVersion() {
        host.play("open")
        val id = Settings.Secure.getString(getApplication().contentResolver, "android_id") ?: "nya"
        // hwid is the first 16 bytes of SHA-256 over "nya:" plus the Android id (or "nya" when
        // there is none), written as 32 hex digits.
        val hash = MessageDigest.getInstance("SHA-256").digest("nya:$id".toByteArray()).take(16).joinToString("") { "%02x".format(it) }
        assertTrue(reply("device").contains(""""hwid":"$hash","os":"Android","osVersion":"15","model":"robolectric robolectric","version":"1.0.0""""))
    }

    @Test
    fun otherJobsAnswer() {
        assertEquals(libv2ray.Libv2ray.checkVersionX(), reply("coreVersion"))
        assertEquals("true", reply("openVpnSettings"))
        assertEquals("activity: #Intent;action=android.settings.VPN_SETTINGS;end", host.out.last())
        assertEquals("true", reply("setAutoBoot false"))
        // An unknown method is answered with notImplemented.
        assertEquals("not implemented", reply("nope"))
    }
}
