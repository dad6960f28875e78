/*
 * A named entry that parcels itself as only its name string and ignores flags.
 */
package services

import android.os.Parcel
import parcels.ParcelPayload

class ServiceEntry(val name: String) : ParcelPayload {
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(name)
    }
}
