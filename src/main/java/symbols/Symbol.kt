/*
 * A named token whose toString is its name; equality stays by identity.
 */
package symbols

class Symbol(val name: String) {
    override fun toString() = name
}
