/*
 * Base for messages that report their encoded size and write themselves to a TaggedHolder, plus
 * the error for a full output, e.g. "Out of space: position 3, limit 4".
 */
package proto

import app.bridge.TaggedHolder
import java.io.IOException

class OutOfSpaceException(position: Int, limit: Int) : IOException("Out of space: position $position, limit $limit")

abstract class ProtoMessage {
    /** -1 until computeSize has been called for this message. */
    @JvmField
    var cachedSize = -1

    abstract fun computeSize(): Int

    abstract fun writeTo(output: TaggedHolder)
}
