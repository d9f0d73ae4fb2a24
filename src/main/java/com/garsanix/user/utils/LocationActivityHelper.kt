/*
 * Callers call setActivity and setCallback, then create, which builds the fused client from the
 * activity. resume registers one shared LocationCallback with a high-accuracy request on the main
 * looper, and pause removes that same callback object. Each result's last location goes to the
 * callback. A failed request task or a SecurityException goes to onError instead.
 */
package com.garsanix.user.utils

import android.app.Activity
import android.location.Location
import android.os.Looper
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices

/**
 * Delivers the device location of one activity to a Callback through the fused location provider:
 * create() once location is allowed and on, then resume() to start and pause() to stop updates.
 */
class LocationActivityHelper {

    interface Callback {
        fun onLocation(location: Location)
        fun onError(throwable: Throwable)
    }

    private var activity: Activity? = null
    private var callback: Callback? = null
    private var client: FusedLocationProviderClient? = null
    /**
     * Asks for an update about every 10 s, and takes one as often as every 5 s when one is
     * available.
     */
    private val locationRequest = LocationRequest().setInterval(10000).setFastestInterval(5000)
        .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)

    private val locationCallback = object : LocationCallback() {
        override fun onLocationResult(result: LocationResult?) {
            result?.lastLocation?.let { callback?.onLocation(it) }
        }
    }

    fun setActivity(activity: Activity) {
        this.activity = activity
    }

    fun setCallback(callback: Callback) {
        this.callback = callback
    }

    fun create() {
        // Throws if setActivity has not run. Until this runs, client is null, so resume and pause
        // do nothing.
        client = LocationServices.getFusedLocationProviderClient(activity!!)
    }

    fun resume() {
        try {
            client?.requestLocationUpdates(locationRequest, locationCallback, Looper.getMainLooper())
                ?.addOnFailureListener { callback?.onError(it) }
        } catch (e: SecurityException) {
            callback?.onError(e)
        }
    }

    fun pause() {
        client?.removeLocationUpdates(locationCallback)
    }
}
