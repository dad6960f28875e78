/*
 * A volatile cell changed by compare-and-set through a static field updater. A null initial value
 * is stored as Sentinels.NULL. The comparison is by reference, so expect must be the exact object
 * held.
 */
package stateflow

import sentinels.Sentinels
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater

class StateCell(initial: Any?) {
    @Volatile
    @JvmField
    var value: Any? = initial ?: Sentinels.NULL

    fun compareAndSet(expect: Any?, update: Any?): Boolean = STATE.compareAndSet(this, expect, update)

    companion object {
        @JvmField
        val STATE: AtomicReferenceFieldUpdater<StateCell, Any?> =
            AtomicReferenceFieldUpdater.newUpdater(StateCell::class.java, Any::class.java, "value")
    }
}
