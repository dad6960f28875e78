/*
 * An encoder shell that reports errors through a supplied callback, and an input slot that holds a
 * timestamp and, when submitted, passes itself to a codec function and settles its close future.
 * The default time source turns elapsedRealtimeNanos into microseconds, e.g. 5,000,000 ns gives
 * 5000.
 */
package encoder

import android.os.SystemClock
import com.google.common.util.concurrent.SettableFuture
import java.util.concurrent.Executor
import java.util.concurrent.atomic.AtomicBoolean

fun interface TimeSource {
    fun nowUs(): Long
}

class MediaEncoder(
    val executor: Executor,
    val timeSource: TimeSource = TimeSource { SystemClock.elapsedRealtimeNanos() / 1000 },
    private val onError: (Int, String?, Throwable?) -> Unit
) {
    fun handleError(code: Int, message: String?, throwable: Throwable?) {
        onError(code, message, throwable)
    }
}

class InputSlot(private val codec: (InputSlot) -> Unit) {
    val closed = AtomicBoolean(false)
    var submitted = false
    val closeFuture: SettableFuture<Any?> = SettableFuture.create()
    var timestampUs = 0L
        private set

    fun setTimestamp(us: Long) {
        timestampUs = us
    }

    /**
     * Hands the slot to the codec and closes it. The close future completes with null, or with
     * the codec's failure.
     */
    fun submitToCodec() {
        // closed is set before the codec runs, so the slot stays closed even if the codec throws.
        closed.set(true)
        try {
            codec(this)
        } catch (e: Exception) {
            // A failed codec call completes the future exceptionally and returns before the null
            // completion below.
            closeFuture.setException(e)
            return
        }
        closeFuture.set(null)
    }
}
