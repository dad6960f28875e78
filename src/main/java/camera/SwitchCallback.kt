/*
 * Adapts a TaggedHolder into both a channel CallHandler and a future listener, and defines a
 * closable pending operation with its own completion future. For tags other than those handled,
 * onMethodCall leaves the result unanswered and onFailure does nothing; onSuccess never acts.
 */
package camera

import app.bridge.TaggedHolder
import callresults.CallResult
import calls.MethodInvocation
import com.google.common.util.concurrent.SettableFuture
import encoder.MediaEncoder
import futures.FutureListener
import messaging.CallHandler

class OperationCanceledError : Exception()

class TargetUseCase

/**
 * completer starts incomplete, and release only closes the resource without touching completer.
 */
class PendingOperation(private val resource: AutoCloseable) {
    val completer: SettableFuture<Any?> = SettableFuture.create()

    fun release() {
        resource.close()
    }
}

/**
 * tag picks the job, as TaggedHolder's mTag does: 18 hands channel calls to the CallHandler that
 * the holder's mObj holds, 26 watches an encoder input slot's close future.
 */
class SwitchCallback(private val holder: TaggedHolder, private val tag: Int) : CallHandler, FutureListener<Any?> {
    override fun onMethodCall(call: MethodInvocation, result: CallResult) {
        when(tag) {
            18 -> {
                // mObj is read on every call, so a handler placed in the holder later serves the
                // next call; a non-null mObj that is not a CallHandler throws ClassCastException
                // here.
                val handler = holder.mObj as CallHandler?
                if (handler == null) {
                    result.notImplemented()
                } else {
                    handler.onMethodCall(call, result)
                }
            }
        }
    }

    override fun onSuccess(result: Any?) {
    }

    override fun onFailure(exception: Throwable?) {
        when(tag) {
            // The error is reported with code 0 and the throwable's message, which is null when
            // exception is null.
            26 -> {
                (holder.mObj as MediaEncoder).handleError(0, exception?.message, exception)
            }
        }
    }
}
