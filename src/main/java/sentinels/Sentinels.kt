/*
 * Holds one shared Symbol whose toString is "NULL", compared by identity.
 */
package sentinels

import symbols.Symbol

object Sentinels {
    /** Stored in place of null. */
    @JvmField
    val NULL = Symbol("NULL")
}
