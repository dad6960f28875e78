/*
 * Robolectric tests for the channel roles of TaggedHolder: a restoration channel answering put and
 * get, a system channel kept by tag 22, per-call handler lookup through mObj, the messenger's
 * sends and handler registration, task-queue dispatch, localized strings, and error reporting into
 * a CallResult. The parcel helpers build requests and read replies in the StandardCallCodec
 * layout.
 */
package app.bridge

import android.os.Parcel
import calls.MethodInvocation
import callresults.CallResult
import com.google.firebase.messaging.MessageChannel
import engine.MessageDispatcher
import localization.LocaleSupport
import messaging.CallHandler
import messaging.MessageHandler
import messaging.QueueOptions
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import plugins.HostInfo
import restoration.RestorationState
import runtime.DartRunner
import java.nio.ByteBuffer
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class ChannelsTest {
    private fun call(method: String, arguments: Any?) = MethodInvocation(method, arguments)

    /**
     * The parcel can be recycled right after wrapping, because marshall returns its own byte
     * array.
     */
    private fun parcelBytes(write: Parcel.() -> Unit): ByteBuffer {
        val parcel = Parcel.obtain()
        parcel.write()
        return ByteBuffer.wrap(parcel.marshall()).also { parcel.recycle() }
    }

    private fun readParcel(buffer: ByteBuffer): Parcel {
        val bytes = ByteArray(buffer.remaining()).also { buffer.get(it) }
        // The copy is rewound so that reads begin at the envelope's status int.
        return Parcel.obtain().apply {
            unmarshall(bytes, 0, bytes.size)
            setDataPosition(0)
        }
    }

    @Test
    fun restorationChannelAnswersPutAndGet() {
        val state = RestorationState()
        val holder = TaggedHolder(state, 0)
        val result = RecordingResult()
        val data = byteArrayOf(1, 2)
        holder.onMethodCall(call("put", data), result)
        holder.onMethodCall(call("get", null), result)
        holder.onMethodCall(call("other", null), result)
        // put answers success with null, get answers with the packed map, and an unknown method
        // answers notImplemented.
        assertEquals(listOf("success", null), result.calls[0])
        val packed = result.calls[1][1] as Map<*, *>
        assertEquals(true, packed["enabled"])
        // The packed map holds the very array that was put, not a copy.
        assertSame(data, packed["data"])
        assertEquals(listOf("notImplemented"), result.calls[2])
        assertTrue(state.dataRequested)
    }

    @Test
    fun restorationGetWaitsForData() {
        val state = RestorationState().apply { waitForData = true }
        val result = RecordingResult()
        // With waitForData set, get keeps the CallResult for later instead of answering.
        TaggedHolder(state, 0).onMethodCall(call("get", null), result)
        assertSame(result, state.pendingResult)
        assertTrue(result.calls.isEmpty())
        val hostResult = RecordingResult()
        // A HostInfo holder with tag 19 is expected to leave get unanswered.
        TaggedHolder(HostInfo(), 19).onMethodCall(call("get", null), hostResult)
        assertTrue(hostResult.calls.isEmpty())
    }

    @Test
    fun systemChannelIsKeptWithTag22() {
        // Tag 22 on a DartRunner is expected to create and keep a MessageChannel on the system
        // channel.
        val channel = TaggedHolder(DartRunner(MessageDispatcher()), 22).mObj as MessageChannel
        assertEquals("flutter/system", channel.name)
    }

    @Test
    fun mouseCursorCallsReachTheHoldersHandler() {
        val runner = DartRunner(MessageDispatcher())
        val holder = TaggedHolder(runner, 1)
        val replies = ArrayList<ByteBuffer?>()
        val message = {
            parcelBytes {
                writeString("activateSystemCursor")
                writeValue(mapOf("kind" to "basic"))
            }
        }
        runner.sendMessage("flutter/mousecursor", message(), replies::add)
        // With no handler in mObj, the expected reply is null, the same reply notImplemented
        // produces.
        assertNull(replies.single())
        // The handler set afterwards serves the next message because lookup happens per call.
        holder.mObj = object : CallHandler {
            override fun onMethodCall(call: MethodInvocation, result: CallResult) {
                result.success(call.method + (call.arguments as Map<*, *>)["kind"])
            }
        }
        runner.sendMessage("flutter/mousecursor", message(), replies::add)
        val reply = readParcel(replies[1]!!)
        // The envelope starts with status 0 for success, then the method name joined with the kind
        // argument.
        assertEquals(0, reply.readInt())
        assertEquals("activateSystemCursorbasic", reply.readValue(null))
    }

    @Test
    fun messengerPassesMessagesToHandlers() {
        val bus = TaggedHolder(MessageDispatcher(), 0)
        val received = ArrayList<Byte>()
        bus.setMessageHandler("c", MessageHandler { message, reply ->
            received.add(message!!.get(0))
            reply.reply(ByteBuffer.wrap(byteArrayOf(9)))
        })
        val replies = ArrayList<ByteBuffer?>()
        // Both sends reach the handler, but only sendMessage carries a reply callback.
        bus.sendMessage("c", ByteBuffer.wrap(byteArrayOf(1)), replies::add)
        bus.sendBuffer("c", ByteBuffer.wrap(byteArrayOf(2)))
        assertEquals(listOf<Byte>(1, 2), received)
        assertEquals(ByteBuffer.wrap(byteArrayOf(9)), replies.single())
        bus.sendMessage("none", null, replies::add)
        bus.setMessageHandler("c", null)
        bus.sendMessage("c", null, replies::add)
        // An unknown channel and a removed handler both reply null.
        assertEquals(listOf(null, null), replies.drop(1))
    }

    @Test
    fun handlerWithTaskQueueRunsOnItsThread() {
        val bus = TaggedHolder(MessageDispatcher(), 0)
        // A handler on a background queue runs off the test thread, so the reply is awaited with a
        // timeout.
        val queue = bus.makeBackgroundTaskQueue(QueueOptions())
        val thread = CompletableFuture<Thread>()
        bus.setMessageHandler("q", MessageHandler { message, reply ->
            thread.complete(Thread.currentThread())
            reply.reply(message)
        }, queue)
        val reply = CompletableFuture<ByteBuffer?>()
        val sent = ByteBuffer.wrap(byteArrayOf(5))
        bus.sendMessage("q", sent, reply::complete)
        assertSame(sent, reply.get(5, TimeUnit.SECONDS))
        assertTrue(thread.get() !== Thread.currentThread())
    }

    @Test
    fun looksUpLocalizedStrings() {
        val holder = TaggedHolder(LocaleSupport(RuntimeEnvironment.getApplication()), 0)
        // fr_CA yields the same French string as fr, and a missing resource name gives null rather
        // than throwing.
        assertEquals("Tagged Holder", holder.getLocalizedString("app_name", null))
        assertEquals("Porteur étiqueté", holder.getLocalizedString("app_name", "fr"))
        assertEquals("Porteur étiqueté", holder.getLocalizedString("app_name", "fr_CA"))
        assertNull(holder.getLocalizedString("missing", null))
    }

    @Test
    fun reportsChannelError() {
        val result = RecordingResult()
        TaggedHolder(result, 0).reportError(1, "boom")
        // Each recorded entry starts with the callback kind, then the code, message and details,
        // so "boom" arrives as the code with no message.
        assertEquals(listOf("error", "boom", null, null), result.calls.single())
    }
}
