/*
 * An object that writes its own fields into a Parcel with the given flags.
 */
package parcels

import android.os.Parcel

interface ParcelPayload {
    fun writeToParcel(parcel: Parcel, flags: Int)
}
