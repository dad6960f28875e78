// Stand-in for Google Play services' module check: the thin client unless a caller sets thickClient.
package runtime

object Modules {
    @JvmStatic
    var thickClient = false

    @JvmStatic
    fun isThickClient(): Boolean = thickClient
}
