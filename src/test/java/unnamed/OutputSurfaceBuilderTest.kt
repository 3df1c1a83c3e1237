package unnamed

import android.os.Looper
import com.google.common.util.concurrent.SettableFuture
import java.util.AbstractMap.SimpleEntry
import java.util.concurrent.Executor
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.yield
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class OutputSurfaceBuilderTest {
    private val builder = OutputSurfaceBuilder()
    private val handed = mutableListOf<Any?>()

    @Test
    fun buildNeedsEveryFieldOfItsType() {
        builder.surface = ft()
        builder.mirrorMode = 1
        assertNull(builder.build())
        // Missing fields are reported through Toaster, which logs under its own tag, and build
        // gives null.
        assertEquals("Missing required properties: sharedSurfaces surfaceGroupId dynamicRange", ShadowLog.getLogsForTag("Toaster").single().msg)
        builder.sharedSurfaces = listOf<ft>()
        builder.surfaceGroupId = 2
        builder.dynamicRange = zv()
        // With all five fields set, the built object's first field is the stored surface.
        assertSame(builder.surface, builder.build()!!.a)
        builder.mirrorMode = "1"
        // A field of the wrong type is not caught: build fails on the cast.
        assertThrows(ClassCastException::class.java) { builder.build() }
    }

    @Test
    fun createAndGetReadTheFields() {
        builder.sharedSurfaces = de("key", 3)
        builder.surfaceGroupId = ec(bc(mapOf("key" to 1)))
        builder.surface = eh1()
        builder.mirrorMode = wb1()
        builder.dynamicRange = gc1()
        val made = builder.create(ad(), mapOf(1 to 2), mapOf(3 to 4))
        assertEquals(listOf(3, mapOf(3 to 4), true), listOf(made.c, made.e, made.h))
        val executor = Executor {}
        // The ys that get returns carries the executor supplied through surface.
        builder.surface = ty0 { executor }
        builder.sharedSurfaces = ty0 { jn0() }
        builder.mirrorMode = g4()
        builder.surfaceGroupId = ty0 { t31() }
        // One supplier serves both t31 fields of ys.
        builder.dynamicRange = builder.surfaceGroupId
        assertSame(executor, (builder.get() as ys).a)
    }

    @Test
    fun collectHandsOnBatchesAndFlushesWhatIsQueuedOnFailure() {
        val (a, b, c) = List(3) { oa0() }
        builder.surfaceGroupId = o9()
        builder.dynamicRange = k4()
        builder.surface = { x: Any? -> handed += x }
        // Hands on one item per call and fails with "full" once the buffer holds more than one
        // item.
        builder.sharedSurfaces = ua0 { if (it.X > 1) error("full") else handed.add(it.removeFirst()) }
        assertTrue(builder.isReady(a))
        val failure = runBlocking {
            // collect runs as a coroutine on runBlocking's single thread. yield lets it start and
            // wait on the channel before b and c are offered.
            val collecting = async { runCatching { OutputSurfaceBuilder.collect(builder) } }
            yield()
            builder.isReady(b)
            builder.isReady(c)
            collecting.await().exceptionOrNull()
        }
        assertEquals("full", failure!!.message)
        // a went out alone, while b and c were queued together. When handing them on failed with
        // "full", the queue was flushed to surface as one list.
        assertEquals(listOf(a, listOf(b, c)), handed)
        // After the failure, isReady no longer accepts items.
        assertFalse(builder.isReady(a))
    }

    @Test
    fun linkOutputEdgeLinksOnceAndHandsOnTheOutput() {
        val source = SettableFuture.create<Any?>()
        // The edge's source is the settable future, so nothing is handed on until that future is
        // set.
        val edge = je1(ec("size"), true, um0(source))
        val side = e6.Output("depth", "rect", "size", false)
        val camera = we()
        val link = { builder.linkOutputEdge(camera, we(), edge, edge, SimpleEntry(e6(side, side), edge)) }
        builder.surface = { x: Any? -> handed += x }
        link()
        source.set("surface")
        // Idling the main looper runs the listener that was posted there once the source is set.
        shadowOf(Looper.getMainLooper()).idle()
        val output = handed.single() as List<*>
        // The output starts with the source's value and then the side's first field; its third
        // entry holds the camera.
        assertEquals(listOf("surface", "depth"), output.take(2))
        assertSame(camera, (output[2] as e7).c)
        // A second link on the same edge throws.
        assertEquals("Consumer can only be linked once.", assertThrows(IllegalStateException::class.java) { link() }.message)
    }
}
