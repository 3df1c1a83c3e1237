/*
 * Stand-ins for the bundled camera, channel and provider helpers that OutputSurfaceBuilder calls, in their
 * plainest form. The channel hands on to kotlinx-coroutines, the futures to Guava.
 */
package unnamed

import android.os.Handler
import android.os.Looper
import android.util.Log
import com.google.common.base.Function
import com.google.common.base.Preconditions
import com.google.common.util.concurrent.FutureCallback
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture
import java.util.ArrayDeque
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executor
import kotlinx.coroutines.channels.Channel

interface b00 {
    fun get(): Any
}

fun interface ty0 {
    fun get(): Any?
}

class ft
class zv
class ad
class eh1
class wb1
class gc1
class oa0
class we
class jn0
class t31

class g4 {
    fun get(): Any = this
}

class b7(val a: ft, val b: List<ft>, val c: Int, val d: Int, val e: zv)

class lb(val a: ad, val b: eh1, val c: Int, val d: Map<*, *>, val e: Map<*, *>, val f: wb1, val g: gc1, val h: Boolean)

class ys(val a: Executor, val b: jn0, val c: g4, val d: t31, val e: t31)

class e7(val a: Any?, val b: Any?, val c: Any?, val d: Any?, val e: Any?)

class de(val a: Any?, val i: Int)

class ec(val a: Any?)

class bc(private val values: Map<*, *>) {
    fun d(key: Any?) = values[key]
}

object cf {
    fun c(value: Any?) = value != null
}

object Toaster {
    fun fail(message: String) {
        Log.e("Toaster", message)
    }
}

class zj(val a: Throwable?)

object ak {
    fun a(result: Any?) = check(result !is zj)
}

class k4 : ArrayDeque<Any?>() {
    val X: Int
        get() = size
}

fun interface ua0 {
    fun e(buffer: k4)
}

/** A channel; a failed take or offer is a [zj]. */
class o9(private val channel: Channel<Any?> = Channel(Channel.UNLIMITED)) {
    suspend fun E(): Any? = channel.receive()

    fun j(): Any? = channel.tryReceive().let { if (it.isSuccess) it.getOrNull() else zj(it.exceptionOrNull()) }

    fun k(item: Any?): Any? = channel.trySend(item).let { if (it.isSuccess) item else zj(it.exceptionOrNull()) }

    fun m(cancel: Boolean, cause: Throwable?) = if (cancel) channel.cancel().let { true } else channel.close(cause)
}

class e6(val a: Output, val b: Output) {
    class Output(val c: Any?, val d: Any?, val f: Any?, val g: Any?)
}

/** An edge: [j] whether a consumer is linked, [l] its source. */
class je1(val g: ec, val c: Boolean, val l: um0) {
    var j = false

    fun a() = check(!l.c().isCancelled) { "Edge is already closed." }
}

object fi2 {
    fun a(tag: String, message: String) {
        Log.d(tag, message)
    }
}

object om2 {
    fun a() = check(Looper.myLooper() == Looper.getMainLooper()) { "Not in application's main thread" }
}

object nk2 {
    fun e(message: String, state: Boolean) = Preconditions.checkState(state, message)
}

object tz1 {
    fun d() = Executor { Handler(Looper.getMainLooper()).post(it) }
}

class um0(private val future: ListenableFuture<*>) {
    fun c(): ListenableFuture<*> = future

    fun a(listener: Runnable, executor: Executor) = future.addListener(listener, executor)

    companion object {
        @Suppress("UNCHECKED_CAST")
        fun f(input: ListenableFuture<*>, function: Function<Any?, Any?>, executor: Executor) =
            um0(Futures.transform(input as ListenableFuture<Any?>, function, executor))
    }
}

/** An edge's output: its source's value with the depth and the two infos. */
class ge1(val a: je1, val b: um0, val c: Any?, val d: e7, val e: e7) : Function<Any?, Any?> {
    override fun apply(input: Any?): Any = listOf(input, c, d, e)
}

class rm(val a: OutputSurfaceBuilder, val b: je1, val c: Int, val d: Boolean) : FutureCallback<Any?> {
    override fun onSuccess(result: Any?) {
        (a.surface as (Any?) -> Unit)(result)
    }

    override fun onFailure(t: Throwable) {
        fi2.a("DualSurfaceProcessorNode", "Failed to link output: $t")
    }
}

class g90(val a: Int, val b: um0, val c: FutureCallback<Any?>) : Runnable {
    override fun run() {
        try {
            c.onSuccess(Futures.getDone(b.c()))
        } catch (failure: ExecutionException) {
            c.onFailure(failure.cause ?: failure)
        }
    }
}
