/*
 * An id and flag fixed at construction, plus a mutable value that starts null.
 */
package holders

class ValueHolder(val id: Int, val flag: Boolean) {
    var value: Any? = null
}
