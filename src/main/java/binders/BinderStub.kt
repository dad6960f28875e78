/*
 * Pairs an interface descriptor string with a remote IBinder, in a class open to subclassing.
 */
package binders

import android.os.IBinder

open class BinderStub(val descriptor: String, val remote: IBinder)
