package app.nya.nya

import android.app.Activity
import android.app.Service
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.net.Uri
import android.os.Looper
import android.service.quicksettings.Tile
import java.io.File
import java.io.FileOutputStream
import java.io.PrintStream
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowVpnService
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/**
 * The start. Robolectric is the host: it runs MainActivity, and this plays the Dart UI's part and the host's
 * acts from a file of lines (the README lists them), printing every reply, state event, "link" the Dart side
 * gets and activity the app starts. Like Android, it runs each service that the app starts or stops.
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    /** Everything printed, line by line. */
    val out = mutableListOf<String>()
    private val services = HashMap<ComponentName, ServiceController<out Service>>()
    private val application get() = RuntimeEnvironment.getApplication()
    private var app: ActivityController<MainActivity>? = null
    private lateinit var messenger: BinaryMessenger
    private var tile: NyaTile? = null

    @Test
    fun run() {
        for (line in File(System.getProperty("calls", "start/example.txt")).readLines()) {
            try {
                if (line.isNotBlank() && !line.startsWith("#")) play(line.trim())
            } catch (e: Exception) {
                print("error: $e")
            }
        }
    }

    fun play(line: String) {
        print("> $line")
        val verb = line.substringBefore(' ')
        val rest = line.substringAfter(' ', "")
        if (app == null) open(if (verb == "open") rest else null)
        when (verb) {
            "open" -> {}
            "listen" -> messenger.streams["nya/vpn/state"]!!.onListen(null, EventChannel.EventSink { print("state: ${JSONObject.wrap(it)}") })
            "link" -> app!!.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(rest)))
            "consent" -> {
                if (rest == "yes") ShadowVpnService.setPrepareResult(null)
                val asked = shadowOf(app!!.get()).nextStartedActivityForResult
                if (asked?.requestCode == 10) {
                    shadowOf(app!!.get()).receiveResult(asked.intent, if (rest == "yes") Activity.RESULT_OK else Activity.RESULT_CANCELED, null)
                }
            }
            "boot" -> {
                // Android hands the broadcast to each receiver that the manifest declares for it.
                val boot = Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(application.packageName)
                for (receiver in application.packageManager.queryBroadcastReceivers(boot, 0)) {
                    (Class.forName(receiver.activityInfo.name).getConstructor().newInstance() as BroadcastReceiver).onReceive(application, boot)
                }
            }
            "tile", "click" -> {
                val service = tile ?: Robolectric.buildService(NyaTile::class.java).create().get().also { tile = it }
                if (verb == "tile") service.onStartListening() else service.onClick()
                print("tile: " + if (service.qsTile.state == Tile.STATE_ACTIVE) "active" else "inactive")
            }
            "app" -> installApp(rest.split(Regex("\\s+")))
            else -> call(verb, if (rest.isEmpty()) null else dart(JSONTokener(rest).nextValue()))
        }
        settle()
    }

    /** Calls a method on nya/vpn as the Dart side, and waits for its reply (or for Android's consent screen). */
    fun call(method: String, arguments: Any?): Any? {
        var reply: Any? = null
        var done = false
        messenger.handlers["nya/vpn"]!!.onMethodCall(MethodCall(method, arguments), object : MethodChannel.Result {
            override fun success(result: Any?) {
                reply = result
                done = true
                print("reply: ${JSONObject.wrap(result)}")
            }

            override fun notImplemented() {
                done = true
                print("reply: not implemented")
            }
        })
        val end = System.currentTimeMillis() + 30_000
        while (!done && System.currentTimeMillis() < end && shadowOf(app!!.get()).peekNextStartedActivityForResult()?.requestCode != 10) {
            settle()
            Thread.sleep(10)
        }
        return reply
    }

    private fun open(link: String?) {
        // The app's log lines reach the device's log buffer, which the logcat stand-in reads.
        ShadowLog.stream = PrintStream(FileOutputStream(System.getenv("NYA_LOGCAT"), true), true)
        // Until consent is given, VpnService.prepare hands out the device's consent screen.
        ShadowVpnService.setPrepareResult(Intent().setClassName("com.android.vpndialogs", "com.android.vpndialogs.ConfirmDialog"))
        val intent = Intent(application, MainActivity::class.java)
        if (link != null) intent.setAction(Intent.ACTION_VIEW).data = Uri.parse(link)
        app = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        messenger = app!!.get().flutterEngine!!.dartExecutor.binaryMessenger
        messenger.dart = { call -> print("dart: ${call.method} ${call.arguments}") }
    }

    /** Puts a launchable app on the device: package, label, and "system" last for a system app. */
    private fun installApp(words: List<String>) {
        val system = words.size > 2 && words.last() == "system"
        val info = ApplicationInfo()
        info.packageName = words[0]
        info.nonLocalizedLabel = words.subList(1, words.size - if (system) 1 else 0).joinToString(" ")
        info.flags = if (system) ApplicationInfo.FLAG_SYSTEM else 0
        val manager = shadowOf(application.packageManager)
        manager.installPackage(PackageInfo().also { it.packageName = words[0]; it.applicationInfo = info })
        val launcher = ComponentName(words[0], words[0] + ".Main")
        manager.addActivityIfNotPresent(launcher)
        manager.addIntentFilterForActivity(launcher, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
    }

    /** Runs what is due on the main thread and the services started or stopped, then prints the activities started. */
    fun settle() {
        do {
            shadowOf(Looper.getMainLooper()).idle()
            var busy = false
            while (true) {
                val intent = shadowOf(application).nextStartedService ?: break
                busy = true
                val service = services.getOrPut(intent.component!!) {
                    Robolectric.buildService(Class.forName(intent.component!!.className).asSubclass(Service::class.java), intent).create()
                }
                service.withIntent(intent).startCommand(0, 1)
                if (shadowOf(service.get()).isStoppedBySelf) services.remove(intent.component)!!.destroy()
            }
            while (true) {
                val intent = shadowOf(application).nextStoppedService ?: break
                services.remove(intent.component)?.destroy()?.also { busy = true }
            }
        } while (busy)
        while (true) print("activity: " + (shadowOf(application).nextStartedActivity ?: break).toUri(0))
    }

    private fun print(line: String) {
        out.add(line)
        println(line)
    }

    /** A JSON value as the Dart side's codec hands it over: maps, lists and plain values. */
    private fun dart(value: Any?): Any? = when (value) {
        is JSONObject -> value.keys().asSequence().associateWith { dart(value.get(it)) }
        is JSONArray -> (0 until value.length()).map { dart(value.get(it)) }
        JSONObject.NULL -> null
        else -> value
    }
}
