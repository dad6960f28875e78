/*
 * finish clears the active recording before reporting the code, so the callback already sees none.
 */
package video

class VideoRecorder(private val onFinish: (Int) -> Unit) {
    var activeRecording: Any? = null
    var encoderError: Throwable? = null
    var pendingCode = 0

    fun finish(code: Int) {
        activeRecording = null
        onFinish(code)
    }
}
