/*
 * Forwards debug messages to android.util.Log unchanged; TaggedEntry only wraps a nullable value.
 */
package app.bridge

import android.util.Log

class TaggedEntry(val value: Any?)

object Logging {
    @JvmStatic
    fun debug(tag: String, message: String) {
        Log.d(tag, message)
    }
}
