/*
 * Robolectric tests for the callback roles a TaggedHolder takes on, chosen by the wrapped object
 * and the tag. The roles tested are finishing a recording, feeding a result sink, stamping and
 * submitting encoder input slots, building default options, surfacing stream errors, and releasing
 * a pending operation on cancel. Each test calls the holder's callbacks directly and checks the
 * wrapped object.
 */
package app.bridge

import camera.OperationCanceledError
import camera.PendingOperation
import camera.TargetUseCase
import com.google.common.util.concurrent.MoreExecutors
import encoder.InputSlot
import encoder.MediaEncoder
import encoder.TimeSource
import options.MutableOptions
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import replies.ResultSink
import streams.LoadingStream
import targets.TargetOptions
import video.VideoRecorder
import java.io.IOException

@RunWith(RobolectricTestRunner::class)
class CallbacksTest {
    @Test
    fun recordingFinishesWhenEncodingsEnd() {
        val codes = ArrayList<Int>()
        // codes collects each finish code in order; the first expected entry, 3, matches
        // pendingCode.
        val recorder = VideoRecorder(codes::add).apply { pendingCode = 3 }
        val holder = TaggedHolder(recorder, 17)
        // A recording is set active before each callback because every finish clears it.
        recorder.activeRecording = Any()
        holder.onSuccess(listOf<Any>())
        recorder.activeRecording = Any()
        holder.onFailure(RuntimeException())
        recorder.activeRecording = Any()
        recorder.encoderError = RuntimeException()
        holder.onFailure(RuntimeException())
        // Success gives 3, a plain failure gives 8, and a failure with encoderError set gives 6.
        assertEquals(listOf(3, 8, 6), codes)
        assertNull(recorder.activeRecording)
        // After the last finish no recording is active, so one more failure fails the state check
        // with this message.
        val error = assertThrows(IllegalStateException::class.java) { holder.onFailure(RuntimeException()) }
        assertEquals("In-progress recording shouldn't be null", error.message)
    }

    @Test
    fun sinkGetsWidenedValueOrFailure() {
        val results = ArrayList<Result<Any?>>()
        val holder = TaggedHolder(ResultSink(results::add), 25)
        holder.onSuccess(7)
        holder.onFailure(OperationCanceledError())
        val failure = RuntimeException()
        holder.onFailure(failure)
        // The Int 7 comes back widened to 7L, and the cancellation is delivered as success with
        // null rather than as a failure.
        assertEquals(listOf(Result.success(7L), Result.success(null), Result.failure<Any?>(failure)), results)
    }

    @Test
    fun inputSlotIsStampedSubmittedAndWatched() {
        val errors = ArrayList<List<Any?>>()
        // A fixed time of 42 makes the timestamp checkable, and the direct executor keeps all work
        // on the test thread.
        val encoder = MediaEncoder(MoreExecutors.directExecutor(), TimeSource { 42L }) { code, message, t ->
            errors.add(listOf(code, message, t))
        }
        val holder = TaggedHolder(encoder, 0)
        val submitted = ArrayList<InputSlot>()
        val slot = InputSlot(submitted::add)
        holder.onSuccess(slot)
        // A delivered slot is expected to be stamped, marked submitted, passed to the codec and
        // closed.
        assertEquals(42L, slot.timestampUs)
        assertTrue(slot.submitted && slot.closed.get())
        assertEquals(listOf(slot), submitted)
        assertTrue(errors.isEmpty())
        val codecError = IllegalStateException("codec")
        // The throwing codec's exception is expected to reach the encoder callback as code 0 with
        // its own message.
        holder.onSuccess(InputSlot { throw codecError })
        assertEquals(listOf(0, "codec", codecError), errors.single())
        // A slot that was already submitted is rejected.
        val error = assertThrows(IllegalStateException::class.java) { holder.onSuccess(slot) }
        assertEquals("The buffer is submitted or canceled.", error.message)
        val failure = RuntimeException()
        holder.onFailure(failure)
        assertEquals(listOf(0, "Unable to acquire InputBuffer.", failure), errors[1])
    }

    @Test
    fun useCaseOptionsGetDefaultTarget() {
        // Each fresh MutableOptions gets the TargetUseCase class and a name formed from the class
        // name, a hyphen and a 36-character hex-and-hyphen suffix.
        val options = TaggedHolder(0).mObj as MutableOptions
        assertSame(TargetUseCase::class.java, options.retrieve(TargetOptions.TARGET_CLASS))
        val name = options.retrieve(TargetOptions.TARGET_NAME) as String
        assertTrue(name, name.matches(Regex("camera\\.TargetUseCase-[0-9a-f-]{36}")))
        // Two holders get different names, so the suffix changes per build.
        assertNotEquals(name, (TaggedHolder(1).mObj as MutableOptions).retrieve(TargetOptions.TARGET_NAME))
    }

    @Test
    fun streamErrorsComeLoaderFirst() {
        val stream = LoadingStream()
        val holder = TaggedHolder(stream, 0)
        holder.checkError()
        val fatal = RuntimeException()
        stream.fatalError = fatal
        assertSame(fatal, assertThrows(RuntimeException::class.java) { holder.checkError() })
        val loadFailure = IOException()
        stream.loader.failure = loadFailure
        // Once the loader has a failure, that failure is thrown first even though the fatal error
        // is still set.
        assertSame(loadFailure, assertThrows(IOException::class.java) { holder.checkError() })
    }

    @Test
    fun cancelReleasesPendingOperation() {
        var closed = false
        val operation = PendingOperation { closed = true }
        // onCancel is expected to close the resource and complete the completer with null.
        TaggedHolder(operation, 0).onCancel()
        assertTrue(closed)
        assertTrue(operation.completer.isDone)
        assertNull(operation.completer.get())
    }
}
