/*
 * Wraps a SettableFuture that setResult completes once; later calls leave the first value in
 * place.
 */
package tasks

import com.google.common.util.concurrent.SettableFuture

interface SuccessListener<T> {
    fun onSuccess(result: T)
}

class TaskSource {
    val task: SettableFuture<Any?> = SettableFuture.create()

    fun setResult(result: Any?) {
        task.set(result)
    }
}
