/*
 * Stand-in for the Flutter embedding, a host that can't run here (its engine is native). The activity creates
 * the engine and hands it to configureFlutterEngine; the messenger routes method calls and event streams by
 * channel name, so that a host program can play the Dart UI's part.
 */
package unnamed

import android.app.Activity
import android.os.Bundle

open class a30 : Activity() {
    @JvmField
    var engine: j30? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        engine = j30().also { configureFlutterEngine(it) }
    }

    open fun configureFlutterEngine(flutterEngine: j30) {}
}

class j30 {
    @JvmField
    val c = wq()
}

class wq {
    @JvmField
    val Z = Messenger()
}

class Messenger {
    @JvmField
    val handlers = HashMap<String, yn0.Handler>()
    @JvmField
    val streams = HashMap<String, gy>()

    /** The Dart side, for the app's calls. */
    @JvmField
    var dart: yn0.Handler? = null
}

class yn0(private val messenger: Messenger, private val name: String) {
    fun interface Handler {
        fun a(call: vn0, result: xn0?)
    }

    fun b(handler: Handler) {
        messenger.handlers[name] = handler
    }

    fun a(method: String, arguments: Any?, callback: xn0?) {
        messenger.dart?.a(vn0(method, arguments), callback)
    }
}

class vn0(@JvmField val a: String, @JvmField val b: Any?) {
    fun a(key: String): Any? = (b as Map<*, *>?)?.get(key)
}

interface xn0 {
    fun c(result: Any?)

    /** Not implemented. */
    fun a()
}

class g4(private val messenger: Messenger, private val name: String) {
    fun z(handler: gy) {
        messenger.streams[name] = handler
    }

    fun get(): Any = this
}

interface gy {
    fun onListen(args: Any?, events: ey)

    fun onCancel(args: Any?)
}

interface ey

class fy(private val to: f80) : ey {
    fun a(event: Any?) {
        to.i(event)
    }
}
