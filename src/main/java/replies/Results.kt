/*
 * Delivers a value or an error to a sink as a Kotlin Result.
 */
package replies

fun interface ResultSink {
    fun accept(result: Result<Any?>)
}

object Results {
    @JvmStatic
    fun deliverValue(value: Any?, sink: ResultSink) {
        sink.accept(Result.success(value))
    }

    @JvmStatic
    fun deliverError(error: Throwable?, sink: ResultSink) {
        // A null error throws NullPointerException here, before the sink is called.
        sink.accept(Result.failure(error!!))
    }
}
