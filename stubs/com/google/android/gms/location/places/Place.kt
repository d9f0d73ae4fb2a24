// Stand-in for the legacy Places API's Place (play-services-places is not served): a picked place
// with the members the app reads, its position and its address.
package com.google.android.gms.location.places

import com.google.android.gms.maps.model.LatLng

/**
 * Only position and address here; the real Place has more members.
 */
interface Place {
    val latLng: LatLng
    val address: CharSequence?
}
