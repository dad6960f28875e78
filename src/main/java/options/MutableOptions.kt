/*
 * An option store that can only be built through create().
 */
package options

class MutableOptions private constructor() {
    private val values = HashMap<Any, Any?>()

    fun retrieve(key: Any): Any? {
        // A key stored with a null value still counts as present, so retrieve returns null for it
        // instead of throwing.
        if (!values.containsKey(key)) throw IllegalArgumentException("Option does not exist: $key")
        return values[key]
    }

    fun insert(key: Any, value: Any?) {
        values[key] = value
    }

    companion object {
        @JvmStatic
        fun create() = MutableOptions()
    }
}
