/*
 * Holds one constant, FLAG, set to 0.
 */
package parcelutil

object ParcelHelper {
    const val FLAG = 0
}
