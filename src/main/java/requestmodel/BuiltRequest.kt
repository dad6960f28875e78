/*
 * Copies a builder's client type and options when built, so later reassignments on the builder go
 * unseen.
 */
package requestmodel

import requests.RequestBuilder

class BuiltRequest(builder: RequestBuilder, flags: Int) {
    val clientType = builder.clientType
    val options = builder.options
}
