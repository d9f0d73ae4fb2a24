// Stand-in for the legacy Places autocomplete UI (play-services-places is not served): the intent
// opens PlaceAutocompleteActivity, which looks the typed text up with the platform Geocoder and
// returns the place, or RESULT_ERROR with a Status when nothing is found.
package com.google.android.gms.location.places.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status
import com.google.android.gms.location.places.Place
import com.google.android.gms.maps.model.LatLng

object PlaceAutocomplete {
    const val MODE_FULLSCREEN = 1
    const val RESULT_ERROR = Activity.RESULT_FIRST_USER + 1

    internal const val EXTRA_LATITUDE = "place_latitude"
    internal const val EXTRA_LONGITUDE = "place_longitude"
    internal const val EXTRA_ADDRESS = "place_address"
    internal const val EXTRA_STATUS = "place_status"

    class IntentBuilder(private val mode: Int) {
        fun build(activity: Activity): Intent =
            Intent(activity, PlaceAutocompleteActivity::class.java).putExtra("mode", mode)
    }

    fun getPlace(context: Context, intent: Intent?): Place {
        val position = LatLng(
            intent?.getDoubleExtra(EXTRA_LATITUDE, 0.0) ?: 0.0,
            intent?.getDoubleExtra(EXTRA_LONGITUDE, 0.0) ?: 0.0
        )
        val text = intent?.getStringExtra(EXTRA_ADDRESS)
        return object : Place {
            override val latLng = position
            override val address: CharSequence? = text
        }
    }

    /**
     * Always carries ERROR; the real getStatus returns the status the screen sent back.
     */
    fun getStatus(context: Context, intent: Intent?): Status =
        Status(CommonStatusCodes.ERROR, intent?.getStringExtra(EXTRA_STATUS))
}
