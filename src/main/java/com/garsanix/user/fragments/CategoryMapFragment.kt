/*
 * Shows the providers of one category as colored pins on a Google Map and opens a provider's
 * profile from its info window. A GoogleApiClient connected in onStart supplies a last-known fix
 * and two-second updates, and the first fix after onMapReady centres the camera and calls
 * doGetMapData. doGetMapData sends the filter, centre, category and radius to the map-data API.
 * setupMarkers then redraws the pins and fills the marker-to-provider map that the info window
 * adapter and click handler read. Camera moves, the pin filter and a place search each refetch
 * after updating those shared fields.
 */
package com.garsanix.user.fragments

import android.Manifest
import android.app.Activity.RESULT_OK
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.drawable.Drawable
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.location.LocationManager
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatRatingBar
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.MultiTransformation
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.Target
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GooglePlayServicesNotAvailableException
import com.google.android.gms.common.GooglePlayServicesRepairableException
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.location.LocationListener
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.places.ui.PlaceAutocomplete
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.GoogleMap.OnCameraMoveStartedListener
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.tasks.OnSuccessListener
import com.garsanix.user.GarsanixApplication
import com.garsanix.user.R
import com.garsanix.user.models.CategoryMapData
import com.garsanix.user.models.CategoryMapDataData
import com.garsanix.user.retrofit.APIServices
import com.garsanix.user.utils.Connectivity
import com.garsanix.user.utils.EasyPermissions
import com.garsanix.user.utils.GarsanixUtils
import com.garsanix.user.utils.PermissionDialog

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import java.util.Locale

import kotlin.KotlinNullPointerException
import kotlin.math.pow

/**
 * The fragment acts as its own map, marker, info-window, Play services and location listener, so
 * each callback reads and writes the same fields below. mMap is only set in onMapReady, and the
 * location handlers check ::mMap.isInitialized before touching it.
 */
@Suppress("DEPRECATION")
class CategoryMapFragment : Fragment(), OnMapReadyCallback, GoogleMap.OnMarkerClickListener, GoogleMap.OnInfoWindowClickListener, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener {
    /**
     * Looks up the provider linked to the tapped window's marker in mHashMap, which setupMarkers
     * fills. It then opens ProfileDetailsFragment with the category id, the provider id, the
     * toolbar title as category name and a fragment_name of map_fragment.
     */
    override fun onInfoWindowClick(marker: Marker) {
        val data = mHashMap[marker]
        val bundle = Bundle()
        bundle.putInt("cat_id", categoryId)
        bundle.putInt("provider_id", data!!.id)
        val tvToolbar = requireView().findViewById<AppCompatTextView>(R.id.toolbar_title)
        bundle.putString("cat_name", tvToolbar.text.toString())
        val fragment = ProfileDetailsFragment()
        bundle.putString("fragment_name", "map_fragment")
        fragment.arguments = bundle
        // The profile is added on top of the map rather than replacing it, and it goes on the back
        // stack, so Back removes it and shows the map again with its pins.
        val transaction = activity?.supportFragmentManager?.beginTransaction()
        transaction?.addToBackStack(null)
        transaction?.add(R.id.frameContainer, fragment)?.commit()
    }

    private lateinit var infoWindowAdapter: MyInfoWindowAdapter//custom adapter for info window (provider information view)
    /**
     * While 0, the next getInfoWindow call loads the photo with GlideListener attached.
     * getInfoWindow raises it to 1 after that load, so the re-render that GlideListener triggers
     * loads without a listener and does not loop.
     */
    private var infowindowCounter = 0//variable for glide image load once, when image loaded its call showInfoWindow ones again
    private lateinit var mMap: GoogleMap
    private var isImageLoadFailed: Boolean = false
    private val markers: ArrayList<Marker> = ArrayList()//markers array list for set on maps

    /**
     * Set only from a non-null last-known fix in onConnected; reading it before that throws.
     */
    lateinit var mLocation: Location
    private var mLocationManager: LocationManager? = null
    private var mLocationRequest: LocationRequest? = null
    private lateinit var mGoogleApiClient: GoogleApiClient

    private lateinit var permissionDialog: PermissionDialog //Custom dialog for permission

    /**
     * Cleared in setupMarkers together with the map, because mMap.clear() removes every old marker
     * and its entry would never be looked up again.
     */
    private val mHashMap = HashMap<Marker, CategoryMapDataData>()//link marker to other details(to get details on marker click(onInfoWindowClick))
    /**
     * Centre of the next API query. It is set by the first location fix, the camera idle handler
     * and a chosen place. 0.0 for both means no position yet, and the location handlers use that
     * as their sentinel, so a fix at exactly 0,0 would still look unset.
     */
    private var userLatitude = 0.toDouble()
    private var userLongitude = 0.toDouble()
    /**
     * Device position taken from the first accepted fix only; the current-location button and the
     * distance in each info window use it, and both stay 0.0 until that fix.
     */
    private var userCurrentLatitude = 0.0
    private var userCurrentLongitude = 0.0
    private val mapZoomLevel = 10f//map zoom level, default 10.0f
    private var categoryId = 0
    /**
     * Sent as the radius query parameter. The first fetch after a location fix uses the starting
     * 2000.0, and getMapVisibleRadius replaces it once the camera comes to rest after an armed
     * move.
     */
    private var radiusInMiles = 2000.00
    /**
     * Last half-diagonal of the visible region in meters, written by getMapVisibleRadius.
     */
    private var radiusInMeters = 0.00
    /**
     * Ties the place search started in openLocationSearchActivity to its result in
     * onActivityResult.
     */
    private var PLACE_AUTOCOMPLETE_REQUEST_CODE = 1
    /**
     * Sent as sp_user_type; the pin radio group switches it between all and available.
     */
    private var userType = "all"
    /**
     * Both intervals are 2000 ms, so updates are asked for about every two seconds and accepted no
     * faster than that.
     */
    private val UPDATE_INTERVAL = (2 * 1000).toLong()  /* 2 secs */
    private val FASTEST_INTERVAL: Long = 2000 /* 2 sec */
    lateinit var userLocation: LatLng

    /**
     * Passed to PermissionDialog. permissionDialog is only assigned in
     * onPermissionsPermanentlyDeclined, so both listeners depend on that dialog existing when they
     * run.
     */
    internal var onCancelClickListener: DialogInterface.OnClickListener = object : DialogInterface.OnClickListener {
        override fun onClick(dialogInterface: DialogInterface?, i: Int) {
            permissionDialog.dismiss()
        }
    }
    internal var onOkClickListener: DialogInterface.OnClickListener = object : DialogInterface.OnClickListener {
        override fun onClick(dialogInterface: DialogInterface?, i: Int) {
            permissionDialog.dismiss()
            // After closing the dialog, hands the activity to GarsanixUtils.appDetailIntent, the
            // route this code offers once location has been permanently declined.
            GarsanixUtils.appDetailIntent(activity!!)
        }
    }

    /**
     * Resetting infowindowCounter to 0 makes the next getInfoWindow call attach GlideListener
     * again, so every new tap gets one refresh once the photo is ready. Returning false keeps the
     * map's default handling, which centres the marker and opens its window.
     */
    override fun onMarkerClick(marker: Marker?): Boolean {
        infowindowCounter = 0
        isImageLoadFailed = false
        if (infowindowCounter == 0) {
            marker?.showInfoWindow()
            marker?.showInfoWindow()
        }
        return false
    }

    /**
     * Runs once the map exists. Only then are the camera listeners attached and checkPermission
     * called, so the permission callbacks can use mMap.
     */
    override fun onMapReady(googleMap: GoogleMap?) {
        mMap = googleMap as GoogleMap
        mMap.setOnInfoWindowClickListener(this)
        // Flag to check whether we've moved the camera
        var cameraMoved = false

        // Add a camera start listener
        mMap.setOnCameraMoveStartedListener {
            // cameraMoved is shared by this listener and the idle listener below. Gestures and
            // moves started by this code arm a refetch. Moves the map makes for a marker tap or
            // its own buttons (REASON_API_ANIMATION) disarm it, so opening an info window does not
            // reload and clear the pins.
            when (it) {
                OnCameraMoveStartedListener.REASON_GESTURE -> {
                    // The user gestured on the map.
                    Log.d("camera", "The user gestured on the map.")
                    cameraMoved = true
                }
                OnCameraMoveStartedListener.REASON_API_ANIMATION -> {
                    // The user tapped something on the map.
                    cameraMoved = false
                    Log.d("camera", "The user tapped something on the map.")
                }
                // Covers the animateCamera calls in this file, so the first fix, the
                // current-location button and a chosen place each end with an idle-time fetch
                // sized to the new view.
                OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION -> {
                    // The app moved the camera.
                    Log.d("camera", "The app moved the camera.")
                    cameraMoved = true
                }
            }
        }
        // Add a camera idle listener
        mMap.setOnCameraIdleListener {
            // Fetches only when the last move was armed and then resets the flag, so each armed
            // move yields one request.
            if (cameraMoved) {
                val target = mMap.cameraPosition.target

                //Calling Api for the new camera target and visible radius
                userLatitude = target.latitude
                userLongitude = target.longitude
                // For example, a visible area 30,000 m wide and 40,000 m tall has a 50,000 m
                // diagonal and so a 25,000 m radius, which is converted to miles before being
                // sent.
                radiusInMiles = getMapVisibleRadius()
                doGetMapData()
                cameraMoved = false
            }
        }
        checkPermission()

    }

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_category_map, container, false)
    }

    /**
     * Runs after onCreateView, so requireView() already returns the inflated layout that initViews
     * and the lookups below use.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initViews()
        val mapFragment =
            childFragmentManager.findFragmentById(R.id.map_category_users) as SupportMapFragment?
        mapFragment?.getMapAsync(this)
        // Expects the cat_id and cat_name arguments from whoever created the fragment; a missing
        // bundle throws here.
        categoryId = arguments!!.getInt("cat_id")

        val tvToolbar = requireView().findViewById<AppCompatTextView>(R.id.toolbar_title)
        tvToolbar.text = arguments!!.getString("cat_name")

        //move the camera back to the user's current location
        val ibCurrentLocation = requireView().findViewById<AppCompatImageView>(R.id.ib_current_location)
        ibCurrentLocation.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // 0.0 means no fix has been accepted yet, so the button does nothing until
                // onLocationChanged or the last-known fix sets the position.
                if (userCurrentLatitude != 0.0 && userCurrentLongitude != 0.0) {
                    // This move counts as a developer animation, so when it ends the idle listener
                    // fetches providers around the device position.
                    mMap.animateCamera(
                        CameraUpdateFactory.newLatLngZoom(
                            LatLng(userCurrentLatitude, userCurrentLongitude),
                            mapZoomLevel
                        )
                    )
                    showCurrentAddress(LatLng(userCurrentLatitude, userCurrentLongitude))
                }
            }
        })

        val rgPins = requireView().findViewById<RadioGroup>(R.id.rg_pins)
        rgPins.setOnCheckedChangeListener(object : RadioGroup.OnCheckedChangeListener {
            override fun onCheckedChanged(group: RadioGroup?, checkedId: Int) {
                // Each change refetches with the new filter at the current query centre and
                // radius; any other checked id is ignored.
                when (checkedId) {
                    R.id.rb_available_only -> {
                        userType = "available"
                        doGetMapData()
                    }
                    R.id.rb_all -> {
                        userType = "all"
                        doGetMapData()
                    }
                }
            }
        })
        //Initialize Google Play Services
        mGoogleApiClient = GoogleApiClient.Builder(activity!!)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API).build()
        // The client built above must exist before onStart connects it, and onViewCreated always
        // runs before onStart.
        mLocationManager = activity!!.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        val tvCurrentAddress = requireView().findViewById<AppCompatTextView>(R.id.tv_current_location)
        // Tapping the address line opens the place search; a picked place becomes the new query
        // centre in onActivityResult.
        tvCurrentAddress.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                openLocationSearchActivity()
            }
        })
    }

    /**
     * Sets both filter labels through GarsanixUtils.getString. It needs the view, so it is only
     * called from onViewCreated.
     */
    private fun initViews() {
        val rbAvailableOnly = requireView().findViewById<RadioButton>(R.id.rb_available_only);

        rbAvailableOnly.text = GarsanixUtils.getString(
                activity!!,
                getString(R.string.Available_Only)
        )

        val rbAll = requireView().findViewById<RadioButton>(R.id.rb_all);

        rbAll.text = GarsanixUtils.getString(
                activity!!,
                getString(R.string.All)
        )
    }

    override fun onStart() {
        super.onStart()
        //Connect with GoogleApi client
        mGoogleApiClient.connect()
    }

    /**
     * Updates are removed while the client is still connected, then the client disconnects;
     * onStart reconnects it and onConnected requests updates again.
     */
    override fun onStop() {
        super.onStop()
        //Disconnect Google Play Services client
        if (mGoogleApiClient.isConnected) {
            //stop location updates
            val fusedLocationProviderApi = LocationServices.FusedLocationApi
            fusedLocationProviderApi.removeLocationUpdates(mGoogleApiClient, this)
            //Disconnect client
            mGoogleApiClient.disconnect()
        }
    }

    /**
     * onConnected follows the reconnect and asks for updates again.
     */
    override fun onConnectionSuspended(i: Int) {
        //Reconnect with GoogleApi client
        mGoogleApiClient.connect()
    }

    /**
     * Only the first fix once the map is ready moves the camera and triggers a fetch. After that,
     * the sentinel check keeps periodic updates from pulling the camera away from where the user
     * panned or searched.
     */
    override fun onLocationChanged(location: Location) {
        //Move the camera to the first received location

        if (userLatitude == 0.0 && userLongitude == 0.0 && ::mMap.isInitialized) {
            // userCurrentLatitude and userCurrentLongitude are only filled here and in
            // onConnected, so they keep the first fix even while updates continue.
            userLatitude = location.latitude
            userLongitude = location.longitude
            userCurrentLatitude = location.latitude
            userCurrentLongitude = location.longitude
            userLocation = LatLng(userLatitude, userLongitude)
            mMap.animateCamera(
                CameraUpdateFactory.newLatLngZoom(
                    userLocation,
                    mapZoomLevel
                )
            )
            // Geocoder answers synchronously, so the address lookup holds this thread before the
            // fetch starts.
            showCurrentAddress(LatLng(userLatitude, userLongitude))
            //Calling Api after getting current latitude and longitude
            doGetMapData()
        }

    }

    /**
     * Called when the Play services client connects. Without either location permission it returns
     * and does nothing; after a grant, checkPermission reconnects the client so this runs again.
     */
    override fun onConnected(bundle: Bundle?) {
        if (activity != null) {
            if (ActivityCompat.checkSelfPermission(
                    activity!!,
                    Manifest.permission.ACCESS_FINE_LOCATION
                ) !=
                PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(
                    activity!!,
                    Manifest.permission.ACCESS_COARSE_LOCATION
                )
                !=
                PackageManager.PERMISSION_GRANTED
            ) {
                return
            }
            //Get current location(Latitude and longitude)
            startLocationUpdates()
            // The last-known fix comes from a separate fused client, not mGoogleApiClient, and its
            // listener is bound to the activity's lifecycle.
            val mFusedLocationClient = LocationServices.getFusedLocationProviderClient(activity!!)
            val lastLocation = mFusedLocationClient.lastLocation
            // lastLocation may be null when the device has no cached fix, or arrive before the map
            // is ready. In that case the first onLocationChanged update fills the position instead.
            // Whichever arrives first once the map is ready wins the sentinel check.
            lastLocation.addOnSuccessListener(activity!!, object : OnSuccessListener<Location> {
                override fun onSuccess(location: Location?) {
                    if (location != null) {
                        mLocation = location

                        // Same branch as in onLocationChanged; change both together when changing
                        // what the first fix does.
                        if (userLatitude == 0.0 && userLongitude == 0.0 && ::mMap.isInitialized) {
                            userLatitude = mLocation.latitude
                            userLongitude = mLocation.longitude
                            userCurrentLatitude = mLocation.latitude
                            userCurrentLongitude = mLocation.longitude
                            userLocation = LatLng(userLatitude, userLongitude)
                            mMap.animateCamera(
                                CameraUpdateFactory.newLatLngZoom(
                                    userLocation,
                                    mapZoomLevel
                                )
                            )

                            showCurrentAddress(LatLng(userLatitude, userLongitude))
                            //Calling Api after getting current latitude and longitude
                            doGetMapData()
                        }
                    }
                }
            })

        }

    }

    /**
     * Requests the location permission group through EasyPermissions with an explanatory message.
     * The answer comes back through onRequestPermissionsResult to one of the three callbacks
     * below.
     */
    private fun checkPermission() {
        val permissionCallbacks: EasyPermissions.PermissionCallbacks = object : EasyPermissions.PermissionCallbacks {

            override fun onPermissionsGranted(requestCode: Int, perms: List<String>) {
                //Ready to check whether gps off or on
                if (checkLocation()) {
                    //Disconnect with GoogleApiClient if it is already connected
                    if (mGoogleApiClient.isConnected) {
                        // Disconnecting first makes the following connect produce a fresh
                        // onConnected, which now passes the permission check and starts updates.
                        mGoogleApiClient.disconnect()
                    }
                    //Connect with GoogleApiClient
                    mGoogleApiClient.connect()
                    // Turns on the device-location dot but hides the map's own my-location button,
                    // leaving the layout's current-location button to move the camera.
                    mMap.isMyLocationEnabled = true
                    //Hide google default current location button layout
                    mMap.uiSettings.isMyLocationButtonEnabled = false
                }

            }

            override fun onPermissionsDenied(requestCode: Int, perms: List<String>) {
                //when denied permission then show snackbar
                GarsanixUtils.showSnackBar("Permission denied", activity!!)
            }

            // Builds the PermissionDialog that the OK and cancel listeners above dismiss.
            override fun onPermissionsPermanentlyDeclined(requestCode: Int, perms: List<String>) {
                //Dialog when permission is permanently denied
                permissionDialog = PermissionDialog(
                    activity!!, onOkClickListener, onCancelClickListener,
                    GarsanixUtils.getString(
                        activity!!,
                        resources.getString(R.string.msg_permanent_denied_location)
                    ),
                    resources.getString(R.string.app_name)
                )
            }
        }
        //call for request permission
        EasyPermissions.requestPermissions(
            this, permissionCallbacks,
            GarsanixUtils.getString(activity!!, resources.getString(R.string.msg_allow_location)),
            111, Manifest.permission_group.LOCATION
        )
    }

    //Check whether gps off or on and show alert
    private fun checkLocation(): Boolean {
        // Returns the state at the moment of the call; the alert only links to settings and does
        // not change the result.
        if (!isLocationEnabled()) showAlert()
        return isLocationEnabled()
    }

    //get If gps enabled or not
    private fun isLocationEnabled(): Boolean {
        // Refreshes mLocationManager from the activity each time. Location counts as on when
        // either the GPS or the network provider is enabled.
        mLocationManager = activity!!.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        return mLocationManager!!.isProviderEnabled(LocationManager.GPS_PROVIDER) || mLocationManager!!.isProviderEnabled(
            LocationManager.NETWORK_PROVIDER
        )
    }

    //Open gps enabling alert
    private fun showAlert() {
        // The positive button opens the system location settings and the negative button only
        // closes the alert. Coming back from settings does not call checkPermission again.
        val dialog = AlertDialog.Builder(activity!!)
            .setTitle(GarsanixUtils.getString(activity!!, getString(R.string.enable_location)))
            .setMessage(GarsanixUtils.getString(activity!!, getString(R.string.enable_alert_content)))
            .setPositiveButton(
                GarsanixUtils.getString(
                    activity!!,
                    getString(R.string.location_settings)
                )
            ) { paramDialogInterface, paramInt ->
                val myIntent = Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
                startActivity(myIntent)
            }
            .setNegativeButton(
                GarsanixUtils.getString(activity!!, getString(R.string.lbl_cancel)),
                DialogInterface.OnClickListener { paramDialogInterface, paramInt -> })
        dialog.show()
    }

    /**
     * Requests high-accuracy fused updates on mGoogleApiClient with this fragment as listener;
     * onStop removes them using the same listener.
     */
    protected fun startLocationUpdates() {
        // Create the location request
        mLocationRequest = LocationRequest.create()
                .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
                .setInterval(UPDATE_INTERVAL)
                .setFastestInterval(FASTEST_INTERVAL)
        // Request location updates
        if (ActivityCompat.checkSelfPermission(
                activity!!,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) !=
            PackageManager.PERMISSION_GRANTED &&
            ActivityCompat.checkSelfPermission(
                activity!!,
                Manifest.permission.ACCESS_COARSE_LOCATION
            )
            !=
            PackageManager.PERMISSION_GRANTED
        ) {
            // Without permission the request built above is left unused.
            return
        }
        val mLocationProvider = LocationServices.FusedLocationApi
        // Needs mGoogleApiClient to be connected, which holds because this is only called from
        // onConnected.
        mLocationProvider.requestLocationUpdates(
            mGoogleApiClient, mLocationRequest, this
        )
    }

    /**
     * Forwarding to EasyPermissions is what makes the callbacks in checkPermission fire.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<String?>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }


    override fun onConnectionFailed(connectionResult: ConnectionResult) {
    }

    /**
     * Redraws every pin from one API response. The map, the marker list and the marker-to-provider
     * map are cleared together, then one marker is added per provider and linked to its data.
     */
    private fun setupMarkers(categoryMapData: List<CategoryMapDataData>) {
        // mMap.clear() also closes any open info window, so each refetch closes the window being
        // viewed.
        mMap.clear()
        markers.clear()
        mHashMap.clear()
        for (data in categoryMapData) {

            val latLang = LatLng(data.latitude.toDouble(), data.longitude.toDouble())
            val markerOptions = MarkerOptions()

            // is_available picks the pin colour: 0 gray, 1 green, 2 red.
            when (data.is_available.toInt()) {
                0 -> {
                    //Not Available
                    markerOptions
                            .position(latLang)
                            .icon(
                                BitmapDescriptorFactory.fromResource(
                                    R.drawable.pin_gray
                                )
                            )
                }
                1 -> {
                    //Available
                    markerOptions
                            .position(latLang)
                            .icon(
                                BitmapDescriptorFactory.fromResource(
                                    R.drawable.pin_green
                                )
                            )
                }
                2 -> {
                    //Busy
                    markerOptions
                            .position(latLang)
                            .icon(
                                BitmapDescriptorFactory.fromResource(
                                    R.drawable.pin_red
                                )
                            ) //Busy
                }

            }
            val marker = mMap.addMarker(markerOptions)
            markers.add(marker)
            mHashMap.put(marker, data)
        }

        // Set after each redraw. The adapter looks providers up in mHashMap, so it depends on
        // markers created by this method.
        mMap.setOnMarkerClickListener(this)
        infoWindowAdapter = MyInfoWindowAdapter(context!!)
        mMap.setInfoWindowAdapter(infoWindowAdapter)
    }

    /**
     *  Get Users API
     */
    private fun doGetMapData() {
        // Offline, only a snackbar is shown and the current pins stay.
        if (Connectivity.isConnected(activity)) {
            val call = mapData()
            // The request runs on the io scheduler and the result is handled on the main thread,
            // where map and view calls are allowed.
            call.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    {
                        // if user fragment in not attached to its host activity,
                        if (!isAdded) {
                            // The response may arrive after the fragment is removed; stopping here
                            // keeps activity!! and map calls off a detached fragment.
                            return@subscribe
                        }
                        if (it != null) {
                            // Only status 200 replaces the pins; any other status shows the
                            // server's message and keeps the old pins.
                            if (it.status == 200) {
                                setupMarkers(it.data)
                            } else {
                                GarsanixUtils.showSnackBar(
                                    it.message,
                                    activity!!
                                )
                            }
                        }
                    },
                    {
                        if (!isAdded) {
                            return@subscribe
                        }
                        // Network and parsing errors land here; they are logged and shown as a
                        // generic message.
                        Log.e("API error", it.toString())
                        GarsanixUtils.showSnackBar(
                            GarsanixUtils.getString(
                                activity!!,
                                getString(R.string.something_went_wrong)
                            ), activity!!
                        )
                    })


        } else {
            GarsanixUtils.showSnackBar(
                GarsanixUtils.getString(
                    activity!!,
                    getString(R.string.err_network_response)
                ),
                activity!!
            )
        }
    }

    /**
     * Reads the fields at call time, so callers set userLatitude, userLongitude, radiusInMiles or
     * userType before calling doGetMapData. For example, filter all, centre 12.5,77.6, category 3
     * and radius 2000.0 give sp_user_type=all, latitude=12.5, longitude=77.6, cat_id=3,
     * radius=2000.0.
     */
    private fun mapData(): Observable<CategoryMapData> {
        val param = HashMap<String, String>()
        param["sp_user_type"] = userType
        param["latitude"] = userLatitude.toString()
        param["longitude"] = userLongitude.toString()
        param["cat_id"] = categoryId.toString()
        param["radius"] = radiusInMiles.toString()

        // A new APIServices is created for each request.
        return APIServices().apiInterface.getMapData(param)
    }


    /**
     * Show Current Address Using GeoCoder class
     */
    private fun showCurrentAddress(locationData: LatLng) {
        // Geocoder needs the activity as context, so nothing is looked up without one.
        if (activity == null) {
            return
        }
        if (Locale.getDefault() != null) {

            // Below method used to fetch & set address with lat and lng using geo-coder
            val geocoder = Geocoder(activity, Locale.getDefault())
            Log.d("userLatitude", locationData.latitude.toString())
            Log.d("userLongitude", locationData.longitude.toString())
            val addressList: List<Address?>?
            try {
                // Asks for at most one result. If Geocoder throws, the catch below leaves the
                // previous address text in place.
                addressList = geocoder.getFromLocation(
                    locationData.latitude,
                    locationData.longitude, 1
                )

                if (addressList != null && addressList.size > 0) {
                    // Only the first address line of the first result is shown.
                    val address = addressList[0]!!.getAddressLine(0)

                    val tvCurrentLocation =
                        requireView().findViewById<AppCompatTextView>(R.id.tv_current_location)
                    tvCurrentLocation.text = address
                }
            } catch (e: Exception) {
                Log.e("exception", e.toString())
            }
        }
    }

    /**
     * Opens the full-screen place search; the chosen place comes back in onActivityResult under
     * PLACE_AUTOCOMPLETE_REQUEST_CODE.
     */
    private fun openLocationSearchActivity() {
        try {
            val intent = PlaceAutocomplete.IntentBuilder(PlaceAutocomplete.MODE_FULLSCREEN).build(activity!!)
            startActivityForResult(intent, PLACE_AUTOCOMPLETE_REQUEST_CODE)
        } catch (e: GooglePlayServicesRepairableException) {
        } catch (e: GooglePlayServicesNotAvailableException) {
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == PLACE_AUTOCOMPLETE_REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                val place = PlaceAutocomplete.getPlace(activity!!, data)
                // Moving the query centre to the place also fails the location sentinel, so later
                // device fixes no longer pull the camera away from it.
                userLatitude = place.latLng.latitude
                userLongitude = place.latLng.longitude
                userLocation = LatLng(userLatitude, userLongitude)
                // The fetch below still uses the old radiusInMiles. The camera move then arms the
                // idle listener, which fetches again with the radius visible at this zoom.
                mMap.animateCamera(
                    CameraUpdateFactory.newLatLngZoom(
                        userLocation,
                        mapZoomLevel
                    )
                )
                val tvCurrentLocation =
                    requireView().findViewById<AppCompatTextView>(R.id.tv_current_location)
                tvCurrentLocation.text = place.address
                //Calling Api after getting the selected place's latitude and longitude
                doGetMapData()
            } else if (resultCode == PlaceAutocomplete.RESULT_ERROR) {
                // RESULT_ERROR carries a status that is shown as text; any other result code
                // changes nothing.
                val status = PlaceAutocomplete.getStatus(activity!!, data)
                GarsanixUtils.showSnackBar(status.toString(), activity!!)
            }


        }
    }

    /**
     * Custom InfoWindow Adapter
     *
     */
    inner class MyInfoWindowAdapter(private val mContext: Context) :
            GoogleMap.InfoWindowAdapter {

        /**
         * The map only uses contents when getInfoWindow returns null, which it does not do here,
         * so this is not consulted.
         */
        override fun getInfoContents(marker: Marker): View? {
            return null
        }

        /**
         * Builds the whole window frame for a marker from its provider in mHashMap. The map draws
         * this view once as a still image, so the photo only appears after GlideListener asks the
         * marker to show its window again and this method runs a second time.
         */
        override fun getInfoWindow(marker: Marker?): View? {
            val inflater = mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            val data = mHashMap[marker]!!

            //location of the clicked marker
            val markerPositon = Location("point B")
            markerPositon.latitude = marker?.position?.latitude!!
            markerPositon.longitude = marker.position?.longitude!!

            //layout for provider info
            val infowindowView = inflater.inflate(R.layout.dialog_marker_info, null)
            val rbProviderRating = infowindowView.findViewById<AppCompatRatingBar>(R.id.rb_provider_rating)

            //set rating star size
            val ratingProfileFilled = ContextCompat.getDrawable(context!!, R.drawable.rating_profile_filled)
            // The rating bar's height is set to the filled star drawable's intrinsic height.
            val starSize = ratingProfileFilled?.intrinsicHeight
            val layoutParams = rbProviderRating.layoutParams
            layoutParams.height = starSize!!

            val ivUser = infowindowView.findViewById<ImageView>(R.id.iv_user)
            val tvUserName = infowindowView.findViewById<TextView>(R.id.tv_provider_name)
            val tvViewDetails = infowindowView.findViewById<TextView>(R.id.tv_view_details)
            tvViewDetails.text = GarsanixUtils.getString(
                    activity!!,
                    getString(R.string.view_details)
            )
            val tvRatePerHour = infowindowView.findViewById<TextView>(R.id.tv_rate)
            val tvDistance = infowindowView.findViewById<TextView>(R.id.tv_distance)
            // First render after a tap: the load gets GlideListener and shows the progress
            // placeholder, then the counter moves to 1 so the re-render takes the branch below.
            if (infowindowCounter == 0) {
                //load first time then call show info window
                ivUser.setWillNotDraw(false)
                Glide.with(mContext)
                        .load(data.profile_image)
                        .listener(GlideListener(marker!!))
                        .apply(
                                RequestOptions.bitmapTransform(
                                        MultiTransformation(
                                                CenterCrop()
                                        )
                                )
                        )
                        .apply(
                                RequestOptions.placeholderOf(R.drawable.progress)
                                        .error(
                                                R.drawable.user_def
                                        )
                        )
                        .apply(RequestOptions.circleCropTransform())
                        .into(ivUser)
                infowindowCounter += 1
            } else {
                //when image loaded and call info window load just image
                Log.d("infowindowCounter", infowindowCounter.toString())
                // Later renders load without a listener, so they cannot trigger another
                // showInfoWindow; the default avatar serves as both placeholder and error image.
                Glide.with(mContext)
                        .load(data.profile_image)
                        .apply(
                                RequestOptions.placeholderOf(
                                        R.drawable.user_def
                                )
                                        .error(R.drawable.user_def)
                        )
                        .apply(
                                RequestOptions.bitmapTransform(
                                        MultiTransformation(
                                                CenterCrop()
                                        )
                                )
                        )
                        .apply(RequestOptions.circleCropTransform())
                        .into(ivUser)
            }
            tvUserName.text =
                    getString(R.string.fullname, data.first_name, data.last_name)

            // The currency symbol comes from the logged-in user, not from the provider.
            val user = GarsanixApplication.getLoggedInUser(GarsanixApplication.pref)
            tvRatePerHour.text = getString(R.string.rate_per_hour, user.currency_symbol, GarsanixUtils.formatFloat(data.rate))

            //calculate distance between provider and user
            val results = FloatArray(1)
            // Distance is measured from the first accepted device fix, not from the camera centre
            // or a searched place, and from 0,0 before any fix.
            Location.distanceBetween(userCurrentLatitude, userCurrentLongitude, data.latitude.toDouble(), data.longitude.toDouble(), results)
            val diffInMiles = GarsanixUtils.metersToMiles(results[0].toDouble())

            // String.format uses the default locale, so the decimal separator may be a comma;
            // 1.234 miles shows as 1.23.
            val milesRounded = String.format("%.2f", diffInMiles)
            tvDistance.text = getString(R.string.miles, milesRounded)

            rbProviderRating.rating = data.average_rating.toFloat()

            return infowindowView
        }
    }


    /**
     * To calculate radius from visible region bounds.
     */
    private fun getMapVisibleRadius(): Double {
        // Estimates a search radius as half the diagonal of the visible area, so a circle of that
        // radius around the centre reaches the corners.
        val projection = mMap.projection
        val visibleRegion = projection.visibleRegion

        val distanceWidth = FloatArray(1)
        val distanceHeight = FloatArray(1)

        val farRight = visibleRegion.farRight
        val farLeft = visibleRegion.farLeft
        val nearRight = visibleRegion.nearRight
        val nearLeft = visibleRegion.nearLeft

        //
        //    Calculating the distance in meters
        //
        Location.distanceBetween(
            (farLeft.latitude + nearLeft.latitude) / 2,
            farLeft.longitude,
            (farRight.latitude + nearRight.latitude) / 2,
            farRight.longitude,
            distanceWidth
        )
        // Width runs between the mid-latitudes of the left and right edges, and height between the
        // mid-longitudes of the top and bottom edges.
        Location.distanceBetween(
            farRight.latitude, (farRight.longitude + farLeft.longitude) / 2,
            nearRight.latitude, (nearRight.longitude + nearLeft.longitude) / 2,
            distanceHeight
        )
        radiusInMeters =
            Math.sqrt(
                distanceHeight[0].toString().toDouble()
                    .pow(2.0) + distanceWidth[0].toString().toDouble().pow(2.0)
            ) / 2

        return GarsanixUtils.metersToMiles(radiusInMeters)
    }

    /**
     * Re-shows the marker's info window once Glide has finished (or failed)
     * loading the provider image, so the image appears in the info window.
     */
    class GlideListener(val mMarker: Marker) : RequestListener<Drawable> {

        /**
         * Also re-shows the window on failure so the error avatar appears; exceptions are printed
         * and swallowed.
         */
        override fun onLoadFailed(
                e: GlideException?,
                model: Any?,
                target: Target<Drawable>?,
                isFirstResource: Boolean
        ): Boolean {
            try {
                // The check keeps a window the user has already closed from reopening.
                if (mMarker.isInfoWindowShown) {
                    mMarker.showInfoWindow()
                }
            } catch (err: Exception) {
                err.printStackTrace()
            }
            // Returning false lets Glide put the error drawable on its target as usual.
            return false
        }

        override fun onResourceReady(
                resource: Drawable?,
                model: Any?,
                target: Target<Drawable>?,
                dataSource: DataSource?,
                isFirstResource: Boolean
        ): Boolean {
            Log.i(
                "DraweeUpdate",
                "Image is fully loaded!"
            )

            // Only a window still open on this marker is shown again.
            if (mMarker.isInfoWindowShown) {
                try {
                    mMarker.showInfoWindow()
                } catch (e: KotlinNullPointerException) {
                    e.printStackTrace()
                }
            }
            // Returning false lets Glide still set the loaded drawable on its target.
            return false
        }

    }
}
