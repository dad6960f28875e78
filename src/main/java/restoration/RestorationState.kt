/*
 * Flags and data for a restoration exchange, with a CallResult kept while a request waits.
 * packData marks the data enabled, e.g. bytes [1, 2] give enabled=true with those same bytes.
 */
package restoration

import callresults.CallResult

class RestorationState {
    var dataRequested = false
    var dataReceived = false
    var waitForData = false
    var pendingResult: CallResult? = null
    var data: ByteArray? = null

    companion object {
        @JvmStatic
        fun packData(data: ByteArray?): Map<String, Any?> = mapOf("enabled" to true, "data" to data)
    }
}
