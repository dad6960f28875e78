// Stand-in for Google Play services' location client and the bound service it talks to.
package locationapi

import android.os.IBinder
import binders.BinderStub

class LocationClient(private val service: LocationService) {
    fun getService(): LocationService = service
}

class LocationService(remote: IBinder) : BinderStub(DESCRIPTOR, remote) {
    companion object {
        const val DESCRIPTOR = "locationapi.ILocationService"
    }
}
