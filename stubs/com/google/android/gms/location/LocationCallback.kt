// Stand-in for the location callback and result types of Google Play services' location API.
package com.google.android.gms.location

import android.location.Location

abstract class LocationCallback {
    /**
     * This is abstract here, while Play services gives it an empty default body.
     */
    abstract fun onLocationResult(result: LocationResult)
}

class LocationResult(val locations: List<Location>)
