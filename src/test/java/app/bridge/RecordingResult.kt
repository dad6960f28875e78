/*
 * Lets a test hand out a CallResult and inspect every answer later, in arrival order; nothing is
 * checked when a call arrives, so repeated or conflicting answers are all kept.
 */
package app.bridge

import callresults.CallResult

/** Records each answer a job gives, as "success", "error" or "notImplemented" with its values. */
class RecordingResult : CallResult {
    /**
     * Each entry starts with the kind name, followed by that call's arguments in parameter order.
     */
    val calls = ArrayList<List<Any?>>()

    override fun success(result: Any?) {
        calls.add(listOf("success", result))
    }

    override fun error(code: String?, message: String?, details: Any?) {
        calls.add(listOf("error", code, message, details))
    }

    override fun notImplemented() {
        calls.add(listOf("notImplemented"))
    }
}
