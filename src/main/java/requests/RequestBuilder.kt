/*
 * Mutable request settings: a client type starting at 0 and optional detector options.
 */
package requests

import vision.DetectorRequest

class RequestBuilder {
    var clientType = 0
    var options: DetectorRequest? = null
}
