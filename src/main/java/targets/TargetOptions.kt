/*
 * String keys under which a target's class and name are kept in options.
 */
package targets

object TargetOptions {
    const val TARGET_CLASS = "target.class"
    const val TARGET_NAME = "target.name"
}
