// Stand-in for the legacy Places autocomplete screen (play-services-places is not served): a text
// field and a search button; the text is looked up with the platform Geocoder.
package com.google.android.gms.location.places.ui

import android.app.Activity
import android.content.Intent
import android.location.Geocoder
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import java.io.IOException

class PlaceAutocompleteActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val input = EditText(this)
        val search = Button(this)
        search.text = "Search"
        val root = LinearLayout(this)
        root.orientation = LinearLayout.VERTICAL
        root.addView(input)
        root.addView(search)
        setContentView(root)
        search.setOnClickListener { lookUp(input.text.toString()) }
    }

    private fun lookUp(text: String) {
        val address = try {
            // The stub looks up the typed text with the platform Geocoder once Search is pressed,
            // while the real screen shows Places predictions as the user types.
            Geocoder(this).getFromLocationName(text, 1)?.firstOrNull()
        } catch (e: IOException) {
            null
        }
        if (address != null) {
            setResult(RESULT_OK, Intent()
                .putExtra(PlaceAutocomplete.EXTRA_LATITUDE, address.latitude)
                .putExtra(PlaceAutocomplete.EXTRA_LONGITUDE, address.longitude)
                .putExtra(PlaceAutocomplete.EXTRA_ADDRESS, address.getAddressLine(0) ?: text))
        } else {
            setResult(PlaceAutocomplete.RESULT_ERROR, Intent().putExtra(PlaceAutocomplete.EXTRA_STATUS, "No place found for \"$text\""))
        }
        finish()
    }
}
