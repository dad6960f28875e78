/*
 * A single callback invoked on cancellation.
 */
package listeners

interface Listener {
    fun onCancel()
}
