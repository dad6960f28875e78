/*
 * Sealed store states tagged with a version: Uninitialized is -1, loads and read failures carry
 * their own, and Closed uses Int.MAX_VALUE, above all others.
 */
package store

sealed class StoreState(val version: Int)

class Uninitialized private constructor() : StoreState(-1) {
    companion object {
        @JvmField
        val INSTANCE = Uninitialized()
    }
}

class Loaded(val value: Any?, version: Int) : StoreState(version)

class ReadFailure(val error: Throwable, version: Int) : StoreState(version)

class Closed(val error: Throwable?) : StoreState(Int.MAX_VALUE)
