/*
 * A single checkError method with no arguments and no result, so any failure surfaces as a thrown
 * exception.
 */
package media

interface ErrorThrower {
    fun checkError()
}
