/*
 * Receives a call's outcome: a success value, an error with code, message and details, or
 * notImplemented.
 */
package callresults

interface CallResult {
    fun success(result: Any?)

    fun error(code: String?, message: String?, details: Any?)

    fun notImplemented()
}
