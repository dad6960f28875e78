package streams

import java.io.IOException

class StreamLoader {
    @Volatile
    var failure: IOException? = null

    fun throwIfFailed() {
        failure?.let { throw it }
    }
}

class LoadingStream {
    val loader = StreamLoader()
    @Volatile
    var fatalError: Throwable? = null
}
