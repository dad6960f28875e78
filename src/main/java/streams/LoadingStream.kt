/*
 * A stream holds a loader and a fatal error slot; throwIfFailed rethrows the loader's stored
 * IOException if one is set.
 */
package streams

import java.io.IOException

class StreamLoader {
    var failure: IOException? = null

    fun throwIfFailed() {
        failure?.let { throw it }
    }
}

class LoadingStream {
    val loader = StreamLoader()
    var fatalError: Throwable? = null
}
