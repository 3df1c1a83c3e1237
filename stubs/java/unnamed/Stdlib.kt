/*
 * Stand-ins for the Kotlin standard library helpers that the app's bundled code reaches under short names:
 * equality, a pair and a map of pairs. Each hands on to kotlin-stdlib.
 */
package unnamed

object hf0 {
    @JvmStatic
    fun a(first: Any?, second: Any?) = first == second
}

class ku0(@JvmField val a: Any?, @JvmField val b: Any?)

object rm0 {
    @JvmStatic
    @Suppress("UNCHECKED_CAST")
    fun <K, V> c(pairs: Array<out ku0>): Map<K, V> = pairs.associate { it.a as K to it.b as V }
}
