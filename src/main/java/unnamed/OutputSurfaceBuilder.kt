/*
 * Holds five untyped fields that each method casts to its own expected types, so a caller must
 * fill them with the matching types before calling that method, or the casts throw
 * ClassCastException. build() turns the fields into a b7 when all are set. collect() moves items
 * from a channel into a buffer and hands them over in batches. On failure, emitRemaining() flushes
 * what is left to a callback. linkOutputEdge() pairs two edges with a map entry and links the
 * output edge at most once.
 */
package unnamed

import java.util.concurrent.Executor

/** Holds five values whose meaning depends on the method that reads them. */
class OutputSurfaceBuilder : b00 {
    @JvmField
    var surface: Any? = null
    @JvmField
    var sharedSurfaces: Any? = null
    @JvmField
    var mirrorMode: Any? = null
    @JvmField
    var surfaceGroupId: Any? = null
    @JvmField
    var dynamicRange: Any? = null

    fun build(): b7? {
        // Each null field appends a space and its name, so a null surface and a null dynamicRange
        // give " surface dynamicRange" and the message "Missing required properties: surface
        // dynamicRange".
        var missing = ""
        if (this.surface == null) missing += " surface"
        if (this.sharedSurfaces == null) missing += " sharedSurfaces"
        if (this.mirrorMode == null) missing += " mirrorMode"
        if (this.surfaceGroupId == null) missing += " surfaceGroupId"
        if (this.dynamicRange == null) missing += " dynamicRange"
        // An empty string means no field was null, and only then are the fields cast and passed to
        // b7.
        if (missing.isEmpty()) {
            return b7(
                this.surface as ft,
                this.sharedSurfaces as List<ft>,
                this.mirrorMode as Int,
                this.surfaceGroupId as Int,
                this.dynamicRange as zv
            )
        }
        // When any field is missing, the names are passed to Toaster.fail and no b7 is built.
        Toaster.fail("Missing required properties:$missing")
        return null
    }

    fun create(input: ad, firstMap: Map<*, *>, secondMap: Map<*, *>): lb {
        val first = surface as eh1
        val config = sharedSurfaces as de
        val index = config.i
        val second = mirrorMode as wb1
        val third = dynamicRange as gc1
        val holder = surfaceGroupId as ec
        // holder.a is cast to bc and applied to config.a, and cf.c then derives the flag that lb
        // receives.
        val resolved = (holder.a as bc).d(config.a)
        val flag = cf.c(resolved)
        return lb(input, first, index, firstMap, secondMap, second, third, flag)
    }

    private suspend fun collect() {
        val channel = surfaceGroupId as o9
        val buffer = dynamicRange as k4
        try {
            while (true) {
                // Each outer round begins by adding the result of channel.E() to the buffer before
                // the non-blocking drain.
                buffer.addLast(channel.E())
                // Drain what is already queued and hand the batch over; repeat while the
                // batch size changed and items remain.
                while (!buffer.isEmpty()) {
                    var take = channel.j()
                    // j() is polled until it returns a zj, and each other result goes through ak.a
                    // before it is queued.
                    while (take !is zj) {
                        ak.a(take)
                        buffer.addLast(take)
                        take = channel.j()
                    }
                    val sizeBeforeCollect = buffer.X
                    val handler = sharedSurfaces as ua0
                    handler.e(buffer)
                    if (sizeBeforeCollect == buffer.X) break
                }
            }
        } catch (th: Throwable) {
            // Catching Throwable also covers coroutine cancellation, so leftover items are flushed
            // before the exception is rethrown.
            emitRemaining(th)
            throw th
        }
    }

    fun linkOutputEdge(
        primaryInput: we,
        secondaryInput: we,
        primaryEdge: je1,
        secondaryEdge: je1,
        map: Map.Entry<e6, je1>
    ) {
        val outputEdge = map.value
        fi2.a("DualSurfaceProcessorNode", "     -> outputEdge = $outputEdge")
        val primarySize = primaryEdge.g.a
        val primaryRect = (map.key as e6).a.d
        // The input is passed as the camera only when the edge's c flag is set, and otherwise it
        // is null.
        val primaryCamera = if (primaryEdge.c) primaryInput else null
        val size = (map.key as e6).a.f
        val primaryFlag = (map.key as e6).a.g
        val primaryInfo = e7(primarySize, primaryRect, primaryCamera, size, primaryFlag)
        val secondarySize = secondaryEdge.g.a
        val secondaryRect = (map.key as e6).b.d
        val secondaryCamera = if (secondaryEdge.c) secondaryInput else null
        val size2 = (map.key as e6).b.f
        val secondaryFlag = (map.key as e6).b.g
        val secondaryInfo = e7(secondarySize, secondaryRect, secondaryCamera, size2, secondaryFlag)
        val depthBits = (map.key as e6).a.c
        om2.a()
        outputEdge.a()
        // j is set right after this check, so a second link of the same edge fails the nk2.e
        // condition.
        nk2.e("Consumer can only be linked once.", !outputEdge.j)
        outputEdge.j = true
        val source = outputEdge.l
        val future = um0.f(
            source.c(),
            ge1(outputEdge, source, depthBits, primaryInfo, secondaryInfo),
            tz1.d()
        )
        val callback = rm(this, outputEdge, 18, false)
        val executor = tz1.d()
        future.a(g90(0, future, callback), executor)
    }

    fun emitRemaining(e: Throwable) {
        val buffer = dynamicRange as k4
        val channel = surfaceGroupId as o9
        // Queued items are drained only when channel.m(false, e) returns true. The buffer is
        // passed on as a fresh ArrayList, so clearing it afterwards leaves the delivered list
        // intact.
        if (channel.m(false, e)) {
            var take = channel.j()
            while (take !is zj) {
                ak.a(take)
                buffer.addLast(take)
                take = channel.j()
            }
            if (!buffer.isEmpty()) {
                (surface as (Any?) -> Unit)(ArrayList(buffer))
                buffer.clear()
            }
        }
    }

    /**
     * The result is true whenever k(oa) returns something other than a zj.
     */
    fun isReady(oa: oa0): Boolean = (surfaceGroupId as o9).k(oa) !is zj

    /**
     * Four fields are read as ty0 providers, but mirrorMode is a g4 whose get() result is cast
     * back to g4.
     */
    override fun get(): Any {
        return ys(
            (surface as ty0).get() as Executor,
            (sharedSurfaces as ty0).get() as jn0,
            (mirrorMode as g4).get() as g4,
            (surfaceGroupId as ty0).get() as t31,
            (dynamicRange as ty0).get() as t31
        )
    }

    companion object {
        @JvmStatic
        suspend fun collect(builder: OutputSurfaceBuilder) {
            builder.collect()
        }
    }
}
