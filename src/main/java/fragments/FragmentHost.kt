/*
 * Models fragments that take activity results, a registry that finds them by their who key, and a
 * host keeping a queue of launches beside that registry. findByWho gives null for an unknown key.
 */
package fragments

import android.content.Intent
import java.util.ArrayDeque

abstract class Fragment {
    abstract fun deliverActivityResult(requestCode: Int, resultCode: Int, data: Intent?)
}

class FragmentRegistry {
    val fragments = HashMap<String, Fragment>()

    fun findByWho(who: String): Fragment? = fragments[who]
}

class PendingLaunch(val who: String, val requestCode: Int)

interface FragmentHost {
    val launchQueue: ArrayDeque<PendingLaunch>
    val registry: FragmentRegistry
}

class FragmentHostImpl : FragmentHost {
    override val launchQueue = ArrayDeque<PendingLaunch>()
    override val registry = FragmentRegistry()
}
