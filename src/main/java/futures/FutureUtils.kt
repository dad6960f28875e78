/*
 * Adapts Guava future callbacks to the local FutureListener interface and wraps futures so that
 * cancelling the wrapper leaves the source running. addCallback runs the listener on the given
 * executor once the future completes, and a failure always reaches onFailure with a non-null
 * throwable.
 */
package futures

import com.google.common.util.concurrent.FutureCallback
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture
import java.util.concurrent.Executor

interface FutureListener<V> {
    fun onSuccess(result: V)

    fun onFailure(exception: Throwable?)
}

object FutureUtils {
    @JvmStatic
    fun <V> addCallback(future: ListenableFuture<V>, callback: FutureListener<V>, executor: Executor) {
        Futures.addCallback(future, object : FutureCallback<V> {
            override fun onSuccess(result: V) = callback.onSuccess(result)

            override fun onFailure(t: Throwable) = callback.onFailure(t)
        }, executor)
    }

    @JvmStatic
    fun <V> nonCancelling(future: ListenableFuture<V>): ListenableFuture<V> = Futures.nonCancellationPropagating(future)
}
