/*
 * Shows where one provider is on a Google Map, following live updates from Firebase. onViewCreated
 * reads the provider id and asks for the map. onMapReady stores the map, subscribes a value
 * listener on that provider's user node, and then asks for location permission. Each data change
 * moves a truck marker there and animates the camera to it. The listener is dropped in onPause and
 * added again in onResume, but only once the map exists, because the listener draws on mMap.
 */
package com.garsanix.user.fragments

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Bundle
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.app.ActivityCompat
import androidx.fragment.app.Fragment
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener
import com.garsanix.user.R
import com.garsanix.user.firebasedb.FirebaseHelper
import com.garsanix.user.firebasedb.firebasemodels.FirebaseUserModel
import com.garsanix.user.utils.EasyPermissions
import com.garsanix.user.utils.GarsanixUtils
import com.garsanix.user.utils.PermissionDialog

/**
 * Gets map readiness through OnMapReadyCallback. When location is allowed and switched on, it
 * shows the device's own location layer but hides the my-location button.
 */
class TrackMoverMapFragment : Fragment(), OnMapReadyCallback, GoogleApiClient.ConnectionCallbacks {


    private lateinit var mMap: GoogleMap
    /**
     * Set in onMapReady. onResume checks it so it never subscribes before mMap is assigned.
     */
    private var mapReady: Boolean = false
    /**
     * One options object reused for every update. Only its position and icon are reset each time.
     */
    val markerOptions = MarkerOptions()
    private var latLng: LatLng? = null
    private var mLocationManager: LocationManager? = null
    /**
     * Fixed zoom applied on every camera move. Any zoom the user sets is overridden at the next
     * location update.
     */
    private var zoomLevel = 18f
    private lateinit var permissionDialog: PermissionDialog

    /**
     * Stays 0 until onViewCreated reads the "provider_id" argument. The map callback arrives after
     * that, so subscriptions use the real id.
     */
    private var providerId: Int = 0

    /**
     * Needs either fine or coarse location permission. It returns early only when both are
     * missing.
     */
    override fun onConnected(bundle: Bundle?) {
        if (ActivityCompat.checkSelfPermission(activity!!, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(activity!!, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return
        }
        if (checkLocation()) {
            mMap.isMyLocationEnabled = true
            mMap.uiSettings.isMyLocationButtonEnabled = false
        }
    }

    override fun onConnectionSuspended(i: Int) {

    }


    /**
     * Removing the listener before adding it keeps a single registration if this runs more than
     * once. Without that, each update would be handled twice.
     */
    override fun onMapReady(googleMap: GoogleMap) {
        mMap = googleMap
        mapReady = true
        FirebaseHelper.getUserIdListener(providerId).removeEventListener(providerLocationListener)
        FirebaseHelper.getUserIdListener(providerId).addValueEventListener(providerLocationListener)
        checkPermission()
    }

    /**
     * Fires once with the current value when attached, then on every change to the provider's
     * node.
     */
    private val providerLocationListener = object : ValueEventListener {
        override fun onDataChange(dataSnapshot: DataSnapshot) {
            // Skips snapshots that are missing or null, so a provider with no data leaves the map
            // as it is.
            if (dataSnapshot.exists() && dataSnapshot.value != null) {
                val firebaseUserModel = dataSnapshot.getValue(FirebaseUserModel::class.java)
                firebaseUserModel?.let {
                    latLng = LatLng(it.latitude, it.longitude)
                    markerOptions.position(latLng!!).icon(BitmapDescriptorFactory.fromResource(R.drawable.truck))
                    // clear() removes every marker, so only the newest truck position stays on
                    // screen.
                    mMap.clear()
                    mMap.addMarker(markerOptions)

                    // For example, an update to (12.9, 77.6) centres the camera there at zoom 18.
                    val cameraPosition = CameraPosition.fromLatLngZoom(latLng!!, zoomLevel)
                    val cameraUpdate = CameraUpdateFactory.newCameraPosition(cameraPosition)
                    mMap.animateCamera(cameraUpdate)
                }

            }
        }

        override fun onCancelled(databaseError: DatabaseError) {

        }

    }


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_movers_location, container, false)
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val toolbarTitle = requireView().findViewById<View>(R.id.toolbar_title) as AppCompatTextView
        toolbarTitle.text = GarsanixUtils.getString(activity!!, getString(R.string.movers_location))

        // Throws if the fragment was created without arguments. A missing key gives 0.
        providerId = arguments!!.getInt("provider_id")
        val mapFragment = childFragmentManager.findFragmentById(R.id.map_movers_location) as? SupportMapFragment
        mapFragment?.getMapAsync(this)
        mLocationManager = (activity!!.getSystemService(Context.LOCATION_SERVICE) as LocationManager?)!!
    }

    /**
     * Stops updates while the fragment is not visible. onResume adds the listener back.
     */
    override fun onPause() {
        super.onPause()
        FirebaseHelper.getUserIdListener(providerId).removeEventListener(providerLocationListener)
    }

    override fun onResume() {
        super.onResume()
        // Before the first onMapReady, subscribing is left to that callback.
        if (mapReady) {
            FirebaseHelper.getUserIdListener(providerId).removeEventListener(providerLocationListener)
            FirebaseHelper.getUserIdListener(providerId).addValueEventListener(providerLocationListener)
        }
    }

    /**
     * Uses request code 111 for the location permission group. Results come back through
     * onRequestPermissionsResult.
     */
    private fun checkPermission() {
        EasyPermissions.requestPermissions(this, object : EasyPermissions.PermissionCallbacks {
            override fun onPermissionsGranted(requestCode: Int, list: List<String>) {
                if (checkLocation()) {
                    mMap.isMyLocationEnabled = true
                    mMap.uiSettings.isMyLocationButtonEnabled = false
                }
            }

            override fun onPermissionsDenied(requestCode: Int, list: List<String>) {
                GarsanixUtils.showSnackBar("Permission denied", activity!!)
            }

            // Builds the dialog that the ok and cancel listeners below later dismiss. Those
            // listeners depend on this assignment having run first.
            override fun onPermissionsPermanentlyDeclined(requestCode: Int, list: List<String>) {
                permissionDialog = PermissionDialog(
                        activity!!,
                        onOkClickListener,
                        onCancelClickListener,
                        GarsanixUtils.getString(activity!!, resources.getString(R.string.msg_permanent_denied_location)),
                        resources.getString(R.string.app_name))
            }
        }, GarsanixUtils.getString(activity!!, resources.getString(R.string.msg_allow_location)), 111, android.Manifest.permission_group.LOCATION)
    }

    /**
     * The alert does not block. The second check reads the current state, so it returns false
     * while services are still off.
     */
    private fun checkLocation(): Boolean {
        if (!isLocationEnabled()) {
            showAlert()
        }
        return isLocationEnabled()
    }

    /**
     * Counts location as on when either the GPS or the network provider is enabled.
     */
    private fun isLocationEnabled(): Boolean {
        mLocationManager = activity!!.getSystemService(Context.LOCATION_SERVICE) as LocationManager?
        return mLocationManager!!.isProviderEnabled(LocationManager.GPS_PROVIDER) || mLocationManager!!.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
    }

    /**
     * The positive button opens the system location settings. The negative button only closes the
     * dialog.
     */
    private fun showAlert() {
        val builder = AlertDialog.Builder(activity!!)
        builder.setTitle(GarsanixUtils.getString(activity!!, getString(R.string.enable_location)))
                .setMessage(GarsanixUtils.getString(activity!!, getString(R.string.enable_alert_content)))
                .setPositiveButton(GarsanixUtils.getString(activity!!, getString(R.string.location_settings)),
                        DialogInterface.OnClickListener { dialogInterface, i ->
                            val myIntent = Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
                            startActivity(myIntent)
                        })

        builder.setNegativeButton(GarsanixUtils.getString(activity!!, getString(R.string.lbl_cancel)), DialogInterface.OnClickListener { dialog, which -> })
        builder.show()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String?>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Passes results to EasyPermissions, which calls back into the callbacks set in
        // checkPermission.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }


    /*Permission Permanent Decline Callbacks*/
    internal var onOkClickListener: DialogInterface.OnClickListener = DialogInterface.OnClickListener { dialog, which ->
        permissionDialog.dismiss()
        GarsanixUtils.appDetailIntent(activity!!)
    }

    /**
     * Only dismisses the dialog, leaving the permission declined.
     */
    internal var onCancelClickListener: DialogInterface.OnClickListener = DialogInterface.OnClickListener { dialog, which -> permissionDialog.dismiss() }

}
