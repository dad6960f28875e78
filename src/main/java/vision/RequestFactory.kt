/*
 * Client-type constants, a detector request wrapping a ValueHolder, empty settings, and a contract
 * that builds requests.
 */
package vision

import holders.ValueHolder
import requestmodel.BuiltRequest

object ClientTypes {
    const val TYPE_THICK = 1
    const val TYPE_THIN = 2
}

class DetectorRequest(val holder: ValueHolder)

class DetectorSettings

interface RequestFactory {
    fun createRequest(): BuiltRequest
}
