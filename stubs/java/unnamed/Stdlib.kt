/*
 * Stand-ins for the Kotlin standard library and JDK helpers that the app's bundled code reaches under short
 * names. Each hands on to kotlin-stdlib or the JDK.
 */
package unnamed

import java.io.Closeable
import java.io.OutputStream
import java.io.Reader
import java.nio.charset.Charset

object hf0 {
    @JvmStatic
    fun a(first: Any?, second: Any?) = first == second
}

object ck {
    @JvmField
    val a: Charset = Charsets.UTF_8
}

object bf2 {
    @JvmStatic
    fun a(stream: OutputStream, text: String, charset: Charset) = stream.write(text.toByteArray(charset))
}

/** Closes a stream after a failure. */
object s02 {
    @JvmStatic
    fun a(stream: Closeable?, cause: Throwable?) {
        try {
            stream?.close()
        } catch (closing: Throwable) {
            cause?.addSuppressed(closing)
        }
    }
}

/** The size of a collection, 10 when it can't be known. */
object hl {
    @JvmStatic
    fun g(items: Iterable<*>) = if (items is Collection<*>) items.size else 10
}

class ku0(@JvmField val a: Any?, @JvmField val b: Any?)

object rm0 {
    @JvmStatic
    @Suppress("UNCHECKED_CAST")
    fun <K, V> c(pairs: Array<out ku0>): Map<K, V> = pairs.associate { it.a as K to it.b as V }
}

object fl {
    @JvmStatic
    fun <T> z(items: Iterable<T>, comparator: Comparator<in T>): List<T> = items.sortedWith(comparator)

    /** Joins the items; the last argument is the mask of the arguments left at their defaults. */
    @JvmStatic
    fun t(items: Iterable<*>, separator: CharSequence, prefix: CharSequence?, postfix: CharSequence?, transform: f80?, defaults: Int) =
        items.joinToString(separator, prefix ?: "", postfix ?: "", transform = transform?.let { f -> { f.i(it) as CharSequence } })
}

object mm2 {
    @JvmStatic
    fun a(reader: Reader) = reader.readText()
}

class al1 private constructor() {
    companion object {
        @JvmField
        val a = al1()
    }
}

fun interface d80 {
    fun a(): Any?
}

fun interface f80 {
    fun i(value: Any?): Any?
}
