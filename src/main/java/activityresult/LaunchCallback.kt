/*
 * A typed activity-result callback, and the result code with the optional Intent it carries.
 */
package activityresult

import android.content.Intent

interface LaunchCallback<T> {
    fun onActivityResult(result: T)
}

class LaunchResult(val resultCode: Int, val data: Intent?)
