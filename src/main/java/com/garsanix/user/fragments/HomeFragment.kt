/*
 * Runs the home screen. It loads the service categories into a two-column grid, and a tap opens
 * either a subcategory list or a category map on the back stack. Notification arguments are read
 * in onViewCreated: chat and support-reply notifications open their screen at once, and other
 * types are stored in fields and opened only after the category request succeeds. In parallel it
 * asks for location permission and connects a GoogleApiClient, then reverse-geocodes the last
 * known location into country, state and currency. It uploads those details once if the server
 * reports none stored, and logs the user out if the device's country differs from the saved
 * address country.
 */
package com.garsanix.user.fragments

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.app.ActivityCompat
import androidx.core.hardware.fingerprint.FingerprintManagerCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.location.LocationServices
import com.garsanix.user.GarsanixApplication
import com.garsanix.user.R
import com.garsanix.user.activities.LoginActivity
import com.garsanix.user.adapter.CategoriesAdapter
import com.garsanix.user.fcm.MyFirebaseMessagingService
import com.garsanix.user.models.CheckLocationModel
import com.garsanix.user.models.CommonModel
import com.garsanix.user.models.GetCategoryModel
import com.garsanix.user.retrofit.APIServices
import com.garsanix.user.utils.Connectivity
import com.garsanix.user.utils.EasyPermissions
import com.garsanix.user.utils.Events
import com.garsanix.user.utils.GlobalBus
import com.garsanix.user.utils.GarsanixUtils
import com.garsanix.user.utils.PermissionDialog

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import java.io.IOException
import java.util.Currency
import java.util.HashMap
import java.util.Locale

import org.greenrobot.eventbus.Subscribe

/**
 * Implements the GoogleApiClient callbacks so that connecting the client, which happens only after
 * permission is granted, triggers the location read in onConnected.
 */
class HomeFragment : Fragment(), GoogleApiClient.ConnectionCallbacks,
    GoogleApiClient.OnConnectionFailedListener {

    /**
     * Assigned only when the category request returns status 200, so reading it before then
     * throws.
     */
    private lateinit var categoryData: GetCategoryModel
    /**
     * Set only inside onConnected's success listener, when the fused provider returns a non-null
     * last location.
     */
    private lateinit var mLocation: Location
    /**
     * Built in onViewCreated before checkPermission runs, because the permission callbacks connect
     * and disconnect this client and would fail on an unset lateinit.
     */
    private lateinit var mGoogleApiClient: GoogleApiClient
    /**
     * Assigned only when the permission is permanently declined, and onOkClickListener dismisses
     * it, so that listener depends on this path having run first.
     */
    private lateinit var permissionDialog: PermissionDialog
    private lateinit var adapter: CategoriesAdapter
    /**
     * Provider id from notification arguments; Bundle.getInt yields 0 when the key is absent.
     */
    private var provId: Int = 0
    /**
     * Both this and notificationFor are read from the "notification_type" argument: this one
     * chooses the deferred screen in getCategoryWS, and notificationFor is forwarded to
     * MyServiceRequestsHomeFragment.
     */
    private var notificationType: String = ""
    private var notificationFor: String = ""
    private var catName: String = ""
    private var recurringType: String = ""

    private lateinit var sharedPreferences: SharedPreferences

    /**
     * True only for notifications whose screen must wait for the category load; the chat and
     * support_reply branches navigate at once and leave it false, so getCategoryWS opens nothing
     * extra for them.
     */
    private var fromNotification = false
    private var catId: Int = 0

    /**
     * Values sent as the fingerprint_facial_setting choice and stored in the user's settings when
     * the server accepts them.
     */
    private val consYes = "yes"
    private val consNo = "no"


    /**
     * Set when check_location_details reports no stored location and cleared once
     * getCurrentAddressDetails has sent an update, so the upload happens once per such report.
     */
    private var callingFromLocationDetailsApi = false

    /**
     * Request code passed to EasyPermissions and matched again in onRequestPermissionsResult.
     */
    val MY_PERMISSIONS_REQUEST_LOCATION = 111
    /**
     * These five fields are filled by getCurrentAddressDetails from the first geocoded address and
     * keep their previous values if geocoding fails.
     */
    private var currencyCode = ""
    private var currencySymbol = ""
    private var state = ""
    private var country = ""
    private var u_country_code = ""


    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Registered here and unregistered in onDestroyView, so events are handled only while a
        // view exists, which message() needs because it calls requireView().
        GlobalBus.getBus().register(this)
        return inflater.inflate(R.layout.fragment_home, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The same title lookup is repeated in message() when the language changes.
        requireView().findViewById<AppCompatTextView>(R.id.toolbar_title).text =
            GarsanixUtils.getString(activity!!, getString(R.string.home))


        sharedPreferences = activity!!.getSharedPreferences("pref_user", Context.MODE_PRIVATE)
        // Building the client does not connect it; connect() is called only from the
        // permission-granted paths.
        mGoogleApiClient = GoogleApiClient.Builder(activity!!)
            .addConnectionCallbacks(this)
            .addOnConnectionFailedListener(this)
            .addApi(LocationServices.API)
            .build()



        // Either button in the fingerprint prompt clears "check_user_via_signup", so answering it
        // once ends the prompt.
        if (GarsanixApplication.checkUserIsViaSignUp()) {
            isFingerPrintSupport()
        }

        // The request's result is delivered on the main thread through observeOn, so its callback
        // cannot run until this method returns, by which point adapter below has been assigned.
        getCategoryWS()
        checkPermission()

        requireView().findViewById<RecyclerView>(R.id.rv_categories).layoutManager =
            GridLayoutManager(context, 2)
        // Categories with subcategories open SubCategoriesListFragment, and the rest open
        // CategoryMapFragment directly; both receive cat_id and cat_name.
        adapter = CategoriesAdapter { category ->

            if (category.subcategorycount > 0) {
                val subCategoriesListFragment = SubCategoriesListFragment()
                val bundle = Bundle()
                bundle.putInt("cat_id", category.id)
                bundle.putString("cat_name", category.category_name)
                subCategoriesListFragment.arguments = bundle
                // add() plus addToBackStack keeps this fragment underneath, so Back returns to the
                // home grid instead of recreating it.
                activity?.supportFragmentManager?.beginTransaction()?.apply {
                    addToBackStack(null)
                    add(R.id.frameContainer, subCategoriesListFragment).commit()
                }
            } else {
                val categoryMapFragment = CategoryMapFragment()
                val bundle = Bundle()
                bundle.putInt("cat_id", category.id)
                bundle.putString("cat_name", category.category_name)
                categoryMapFragment.arguments = bundle
                activity?.supportFragmentManager?.beginTransaction()?.apply {
                    addToBackStack(null)
                    add(R.id.frameContainer, categoryMapFragment).commit()
                }
            }

        }
        requireView().findViewById<RecyclerView>(R.id.rv_categories).adapter = adapter

        // A notification's arguments carry "cat_id" or at least "provider_id", and both branches
        // need "notification_type".
        if (arguments?.containsKey("cat_id") == true) {

            // The !! throws if a notification carries "cat_id" but no "notification_type".
            notificationFor = arguments!!.getString("notification_type")!!
            notificationType = arguments!!.getString("notification_type")!!

            // Chat opens immediately, unlike openChatFragment, which runs only after categories
            // load and passes no notification_type.
            if(notificationFor == "chat"){
                val chatFragment = ChatFragment()
                val bundle = Bundle()
                // Bundle.getInt returns 0 when "provider_id" is absent, so the chat opens with
                // provider 0 in that case.
                provId = arguments!!.getInt("provider_id")!!
                bundle.putInt("provider_id", provId)
                bundle.putString("notification_type", "chat")
                chatFragment.arguments = bundle
                activity?.supportFragmentManager?.beginTransaction()?.apply {
                    addToBackStack(null)
                    add(R.id.frameContainer, chatFragment).commit()
                }
            }
            else if(notificationFor == "support_reply"){
                val threadMsgs = ThreadMessagesFragment()
                val bundle = Bundle()
                // Without "contact_id" the thread fragment is added with no arguments at all.
                if(null != arguments!!.getString("contact_id")){
                    bundle.putString("thread_id", arguments!!.getString("contact_id")!!)
                    threadMsgs.arguments = bundle
                }

                activity?.supportFragmentManager?.beginTransaction()?.apply {
                    addToBackStack(null)
                    add(R.id.frameContainer, threadMsgs).commit()
                }

            }
            else {

                // Other notification types only record their data here; the screen opens from
                // getCategoryWS after the categories arrive, and a missing "cat_name" or
                // "recurring_type" throws at the !!.
                fromNotification = true
                catId = arguments!!.getInt("cat_id")
                provId = arguments!!.getInt("provider_id")!!
                catName = arguments!!.getString("cat_name")!!
                recurringType = arguments!!.getString("recurring_type")!!
            }

        }else if(arguments?.containsKey("provider_id") == true){
            // With "provider_id" but no "cat_id", catId stays 0 and catName stays empty, and those
            // are the values openProviderProfile would pass if this notification falls to its else
            // branch.
            fromNotification = true
            notificationType = arguments!!.getString("notification_type")!!
            notificationFor = arguments!!.getString("notification_type")!!
            recurringType = arguments!!.getString("recurring_type")!!
            provId = arguments!!.getInt("provider_id")!!
        }

        // Skipped when the application reports location details as already checked; otherwise the
        // server is asked whether it holds this user's location.
        if (!GarsanixApplication.checkLocationDetails()) {
            getLocationDetails()
        }

    }


    /**
     * Fetches categories behind a progress dialog; a 200 response updates the stored unread count,
     * fills the grid and then opens any deferred notification screen, while other statuses show
     * the server message.
     */
    private fun getCategoryWS() {
        if (Connectivity.isConnected(activity)) {
            GarsanixUtils.showProgressDialog(activity!!, true)

            getData().subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ result ->
                    if (null != result) {
                        if (result.status == 200) {
                            GarsanixUtils.dismissProgressDialog()
                            var userData =
                                GarsanixApplication.getLoggedInUser(GarsanixApplication.getPref())
                            // Copies the server's unread count into the stored user and re-saves
                            // it, then posts success_read_msg on the bus; this fragment's own
                            // message() ignores that text.
                            userData.unread_notification_cnt = result.unread_notification_cnt
                            GarsanixApplication.loginUser(userData, sharedPreferences, true)

                            GlobalBus.getBus()
                                .post(Events.FragmentActivityMessage(getString(R.string.success_read_msg)))

                            categoryData = result
                            adapter.setListItems(activity!!, categoryData.data)

                            // Example: a "provider_id" notification whose type equals
                            // KEY_REQ_ACCEPTED opens MyServiceRequestsHomeFragment with its
                            // recurring_type; KEY_CHAT opens the chat, and any other type opens
                            // the provider profile.
                            if (fromNotification) {
                                when (notificationType) {
                                    MyFirebaseMessagingService.KEY_CHAT -> openChatFragment()
                                    MyFirebaseMessagingService.KEY_REQ_ACCEPTED -> openMyServiceRequestsHomeFragment()
                                    else -> openProviderProfile()
                                }


                            }
                        } else {
                            GarsanixUtils.dismissProgressDialog()
                            GarsanixUtils.showSnackBar(result.message, activity)
                        }
                    }
                }, { error ->
                    if (isAdded) {
                        GarsanixUtils.dismissProgressDialog()
                        Log.e("API error", error.toString())
                        GarsanixUtils.showSnackBar(
                            GarsanixUtils.getString(
                                activity!!,
                                getString(R.string.something_went_wrong)
                            ), activity
                        )
                    }
                })


        } else {
            if (isAdded) {
                GarsanixUtils.showSnackBar(
                    GarsanixUtils.getString(
                        activity!!,
                        getString(R.string.err_network_response)
                    ), activity
                )
            }
        }
    }


    /**
     * Reads catId, provId and catName as set from the notification arguments in onViewCreated.
     */
    private fun openProviderProfile() {
        val profileDetails = ProfileDetailsFragment()
        val bundle = Bundle()
        bundle.putInt("cat_id", catId)
        bundle.putInt("provider_id", provId)
        bundle.putString("cat_name", catName)
        profileDetails.arguments = bundle
        activity?.supportFragmentManager?.beginTransaction()?.apply {
            addToBackStack(null)
            add(R.id.frameContainer, profileDetails).commit()
        }
    }

    /**
     * Forwards recurringType and notificationFor, both taken from the notification that opened
     * this fragment.
     */
    private fun openMyServiceRequestsHomeFragment() {

        Log.d("RecurrTypeBeforeSerReq",recurringType)

        val myServicesReq = MyServiceRequestsHomeFragment()
        val bundle = Bundle()

        bundle.putString("recurring_type", recurringType)
        bundle.putString("notification_type", notificationFor)
        myServicesReq.arguments = bundle
        activity?.supportFragmentManager?.beginTransaction()?.apply {
            addToBackStack(null)
            add(R.id.frameContainer, myServicesReq).commit()
        }
    }

    private fun openChatFragment() {
        val chatFragment = ChatFragment()
        val bundle = Bundle()
        bundle.putInt("provider_id", provId)
        chatFragment.arguments = bundle
        activity?.supportFragmentManager?.beginTransaction()?.apply {
            addToBackStack(null)
            add(R.id.frameContainer, chatFragment).commit()
        }
    }

    /**
     * A new APIServices is created on each call; the request is subscribed on the io scheduler by
     * getCategoryWS.
     */
    private fun getData(): Observable<GetCategoryModel> = APIServices().getApiInterface().getCategory()


    /**
     * Offers fingerprint login only on API 23 and later, and only when the device has fingerprint
     * hardware with at least one enrolled fingerprint.
     */
    private fun isFingerPrintSupport() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            val fingerprintManager =
                FingerprintManagerCompat.from(context!!)

            // On this path "check_user_via_signup" is left as it is.
            if (!fingerprintManager.isHardwareDetected || !fingerprintManager.hasEnrolledFingerprints()) {
                // No fingerprint hardware or no enrolled fingerprints
            } else {
                val alertDialog =
                    AlertDialog.Builder(activity!!, R.style.AlertDialogStyle).create()
                alertDialog.setTitle(getString(R.string.app_name))
                alertDialog.setCancelable(false)
                alertDialog.setMessage(GarsanixUtils.getString(activity!!, getString(R.string.do_you_want_enable_fingerprint)))
                // Both buttons clear the sign-up flag first, then send the choice to the server as
                // fingerprint_facial_setting "no" or "yes".
                alertDialog.setButton(
                    AlertDialog.BUTTON_NEGATIVE,
                    GarsanixUtils.getString(activity!!, getString(R.string.no))
                ) { dialog, which ->
                    GarsanixApplication.getPref().edit().putBoolean("check_user_via_signup",false).apply()
                    alertDialog.dismiss()
                    updateAutoStartEndServiceWS("fingerprint_facial_setting", consNo)
                }
                alertDialog.setButton(
                    AlertDialog.BUTTON_POSITIVE,
                    GarsanixUtils.getString(activity!!, getString(R.string.yes))
                ) { dialog, which ->
                    GarsanixApplication.getPref().edit().putBoolean("check_user_via_signup",false).apply()
                    alertDialog.dismiss()
                    updateAutoStartEndServiceWS("fingerprint_facial_setting", consYes)
                }
                alertDialog.show()
            }

        }
    }


    /**
     * Sends one setting to the server and, on status 200, writes the same value into the stored
     * user's settings by key; here it is only called with fingerprint_facial_setting.
     */
    private fun updateAutoStartEndServiceWS(keyAction: String, statusYesOrNo: String) {
        if (Connectivity.isConnected(activity)) {
            GarsanixUtils.showProgressDialog(activity!!, true)

            getServiceWS(keyAction, statusYesOrNo).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ result ->
                    if (null != result) {
                        if (result.status == 200) {
                            GarsanixUtils.dismissProgressDialog()

                            GarsanixUtils.showSnackBar(result.message, activity)

                            // Keys other than auto_start_task and auto_end_task all fall through
                            // to fingerprint_facial_setting.
                            if (keyAction == "auto_start_task") {
                                val userData =
                                    GarsanixApplication.getLoggedInUser(GarsanixApplication.getPref())
                                userData.usersetting.auto_start_task = statusYesOrNo
                                GarsanixApplication.loginUser(userData, sharedPreferences, true)
                            } else if (keyAction == "auto_end_task") {
                                val userData =
                                    GarsanixApplication.getLoggedInUser(GarsanixApplication.getPref())
                                userData.usersetting.auto_end_task = statusYesOrNo
                                GarsanixApplication.loginUser(userData, sharedPreferences, true)
                            } else {
                                val userData =
                                    GarsanixApplication.getLoggedInUser(GarsanixApplication.getPref())
                                userData.usersetting.fingerprint_facial_setting = statusYesOrNo
                                GarsanixApplication.loginUser(userData, sharedPreferences, true)
                            }
                        } else {
                            GarsanixUtils.dismissProgressDialog()
                            GarsanixUtils.showSnackBar(result.message, activity)
                        }
                    }
                }, { error ->
                    GarsanixUtils.dismissProgressDialog()
                    Log.e("error", error.toString())
                    GarsanixUtils.showSnackBar(
                        GarsanixUtils.getString(
                            activity!!,
                            getString(R.string.something_went_wrong)
                        ), activity
                    )
                })


        } else {
            GarsanixUtils.showSnackBar(
                GarsanixUtils.getString(
                    activity!!,
                    getString(R.string.err_network_response)
                ), activity
            )
        }
    }

    /**
     * Builds a one-entry body, for example {"fingerprint_facial_setting": "yes"}.
     */
    private fun getServiceWS(keyAction: String, statusYesOrNo: String): Observable<CommonModel> {
        val hashMap = HashMap<String, String>()
        hashMap[keyAction] = statusYesOrNo
        return APIServices().getApiInterface().updateUserSetting(hashMap)

    }

    /**
     * Reacts only when the posted text equals the refresh_language string; it re-reads the title
     * and rebinds the grid so category labels show in the new language.
     */
    @Subscribe
    fun message(message: Events.FragmentActivityMessage) {
        if (message.message == getString(R.string.refresh_language)) {

            requireView().findViewById<AppCompatTextView>(R.id.toolbar_title).text =
                GarsanixUtils.getString(activity!!, getString(R.string.home))

            adapter.notifyDataSetChanged()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        GlobalBus.getBus().unregister(this)
    }

    /**
     * When the server's flag is false, the permission and connect flow is re-run with
     * callingFromLocationDetailsApi set, so the next geocoded address is uploaded; a true flag
     * just records the pref.
     */
    private fun getLocationDetails() {
        if (Connectivity.isConnected(activity)) {

            locationDetails().subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ result ->
                    if (isAdded) {
                        if (null != result) {
                            if (result.status == 200) {
                                // Setting the flag before checkPermission matters, because the
                                // reconnect can lead to getCurrentAddressDetails, which reads it.
                                if (!result.data.flag) {
                                    callingFromLocationDetailsApi = true
                                    checkPermission()
                                } else {
                                    GarsanixApplication.getPref().edit()
                                        .putBoolean("check_location_data_exist", true).apply()
                                }
                            } else {
                                GarsanixUtils.dismissProgressDialog()
                                GarsanixUtils.showSnackBar(result.message, activity)
                            }
                        }
                    }
                }, { error ->
                    if (isAdded) {
                        Log.e("error", error.toString())
                        GarsanixUtils.showSnackBar(
                            GarsanixUtils.getString(
                                activity!!,
                                getString(R.string.something_went_wrong)
                            ), activity
                        )
                    }
                })

        } else {
            GarsanixUtils.showSnackBar(
                GarsanixUtils.getString(
                    activity!!,
                    getString(R.string.err_network_response)
                ), activity
            )
        }
    }

    private fun locationDetails(): Observable<CheckLocationModel> {
        return APIServices().getApiInterface().checkLocationDetails()
    }

    /**
     * Asks for the location permission group through EasyPermissions. A grant reconnects the
     * client, a plain denial toasts and asks again, and a permanent decline builds a
     * PermissionDialog wired to the two listeners below.
     */
    private fun checkPermission() {

        EasyPermissions.requestPermissions(this, object : EasyPermissions.PermissionCallbacks {
            override fun onPermissionsGranted(requestCode: Int, perms: List<String>) {

                // Disconnecting first makes connect() fire onConnected again even if the client
                // was already connected, so a fresh location is read each time permission is
                // confirmed.
                if (mGoogleApiClient.isConnected) {
                    mGoogleApiClient.disconnect()
                }
                mGoogleApiClient.connect()
            }

            override fun onPermissionsDenied(requestCode: Int, perms: List<String>) {
                Toast.makeText(context, "Permission Denied", Toast.LENGTH_LONG).show()
                // Asking again at once keeps the user in the request loop until they grant it or
                // decline permanently.
                checkPermission()
            }

            override fun onPermissionsPermanentlyDeclined(requestCode: Int, perms: List<String>) {
                permissionDialog = PermissionDialog(
                    context, onOkClickListener,
                    onCancelClickListener, "Location Permission denied",
                    getString(R.string.app_name)
                )

            }
        }, "Please enable location permission", MY_PERMISSIONS_REQUEST_LOCATION,
            Manifest.permission_group.LOCATION
        )
    }


    /**
     * Handles the system result for request 111 the same way as the EasyPermissions grant
     * callback: reconnect on grant, and ask again on a non-empty denial.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == MY_PERMISSIONS_REQUEST_LOCATION) {
            // If request is cancelled, the result arrays are empty: a request made while another
            // one is still open is cancelled at once, and asking again then would never end.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (mGoogleApiClient.isConnected) {
                    mGoogleApiClient.disconnect()
                }

                mGoogleApiClient.connect()
            } else if (grantResults.isNotEmpty()) {
                checkPermission()
            }
        }
    }


    /**
     * Cancelling the settings dialog restarts the permission request.
     */
    internal var onCancelClickListener: DialogInterface.OnClickListener =
        DialogInterface.OnClickListener { dialogInterface: DialogInterface, _: Int ->
            checkPermission()

        }

    /**
     * OK dismisses the dialog and hands the activity to GarsanixUtils.appDetailIntent.
     */
    internal var onOkClickListener: DialogInterface.OnClickListener =
        DialogInterface.OnClickListener { dialog: DialogInterface, id: Int ->

            permissionDialog.dismiss()
            GarsanixUtils.appDetailIntent(activity)
        }


    /**
     * Returns without a location if neither fine nor coarse permission is held; otherwise it reads
     * the fused provider's last known location, which can be null when no fix is cached, and in
     * that case nothing further happens.
     */
    @SuppressLint("MissingPermission")
    override fun onConnected(bundle: Bundle?) {

        if (ActivityCompat.checkSelfPermission(
                context!!, android.Manifest.permission.ACCESS_FINE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED &&
            ActivityCompat.checkSelfPermission(
                context!!, android.Manifest.permission.ACCESS_COARSE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            return
        }
        val fusedLocationClient = LocationServices.getFusedLocationProviderClient(activity!!)
            fusedLocationClient.lastLocation.addOnSuccessListener(
                activity!!
            ) { location ->
                if (location != null) {
                    // Only a non-null location reaches geocoding and the optional upload and
                    // country check.
                    mLocation = location

                    val latitude = location.latitude
                    val longitude = location.longitude
                    val latitude_actual = mLocation.latitude
                    val longitude_actual = mLocation.longitude

                    getCurrentAddressDetails(latitude, longitude)
                }
            }

    }




    /**
     * Reconnecting on suspension leads to onConnected running again and the location being
     * re-read.
     */
    override fun onConnectionSuspended(cause: Int) {
        mGoogleApiClient.connect()
    }

    override fun onConnectionFailed(connectionResult: ConnectionResult) {
        Log.d("Error occurred : ", connectionResult.errorMessage)
    }

    /**
     * Reverse-geocodes to at most one address and derives country, country code, state and
     * currency from it. An IOException is swallowed, leaving the fields unchanged and
     * callingFromLocationDetailsApi still set, so the next successful lookup performs the upload.
     */
    private fun getCurrentAddressDetails(latitute: Double, longitute: Double) {

        var geocoder: Geocoder
        var addresses: List<Address>?
        geocoder = Geocoder(context, Locale.getDefault())

        try {
            addresses = geocoder.getFromLocation(latitute, longitute, 1)
            if (null != addresses && !addresses.isEmpty()) {
                Log.d("Address is ", addresses[0].countryName ?: "")

                country = addresses[0].countryName ?: ""
                u_country_code = addresses[0].countryCode

                // Currency is derived from the country alone; for example, country code "IN" gives
                // currency code "INR", while the symbol is formatted for the default locale.
                val currency = Currency.getInstance(Locale("", addresses[0].countryCode))
                currencyCode = currency.currencyCode.toString()
                currencySymbol = currency.symbol.toString()

                // adminArea may be null for some addresses; the state is then left empty.
                state = addresses[0].adminArea ?: ""
                // The flag is set when check_location_details finds no stored location, so the
                // first address found afterwards is sent once.
                if (callingFromLocationDetailsApi) {
                    updateLocationData(
                        currencyCode,
                        currencySymbol,
                        state,
                        country,
                        u_country_code
                    )
                    callingFromLocationDetailsApi = false
                }

                // Example: a saved address with country code "US" and a device geocoded to "CA"
                // shows the country-changed dialog, which logs the user out.
                val userData =
                    GarsanixApplication.getLoggedInUser(GarsanixApplication.getPref())

                if (null != userData.useraddress) {
                    if (userData.useraddress.u_country_code != addresses[0].countryCode) {

                        showAlertDialog(getString(R.string.your_country_is_diff))
                    }
                }


            }

        } catch (e: IOException) {

        }
    }


    /**
     * Uploads the geocoded details; on status 200 it records "check_location_data_exist" so the
     * details are marked as stored, and any other status shows the server message.
     */
    private fun updateLocationData(
        currencyCode: String,
        currencySymbol: String,
        state: String,
        country: String,
        u_country_code: String
    ) {
        if (Connectivity.isConnected(activity)) {

            addLocationData(currencyCode, currencySymbol, state, country, u_country_code).subscribeOn(
                Schedulers.io()
            )
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ result ->
                    if (isAdded) {
                        if (null != result) {
                            if (result.status == 200) {

                                GarsanixApplication.getPref().edit()
                                    .putBoolean("check_location_data_exist", true).apply()
                            } else {
                                GarsanixUtils.dismissProgressDialog()
                                GarsanixUtils.showSnackBar(result.message, activity)
                            }
                        }
                    }
                }, { error ->
                    if (isAdded) {
                        Log.e("error", error.toString())
                        GarsanixUtils.showSnackBar(
                            GarsanixUtils.getString(
                                activity!!,
                                getString(R.string.something_went_wrong)
                            ), activity
                        )
                    }
                })


        } else {
            GarsanixUtils.showSnackBar(
                GarsanixUtils.getString(
                    activity!!,
                    getString(R.string.err_network_response)
                ), activity
            )
        }
    }

    /**
     * Sends the five values as a flat string map under the keys below.
     */
    private fun addLocationData(
        currencyCode: String,
        currencySymbol: String,
        state: String,
        country: String,
        u_country_code: String
    ): Observable<CommonModel> {
        val hashMap = HashMap<String, String>()
        hashMap["currency_code"] = currencyCode
        hashMap["currency_symbol"] = currencySymbol
        hashMap["state"] = state
        hashMap["country"] = country
        hashMap["u_country_code"] = u_country_code
        return APIServices().getApiInterface().updateLocationDetails(hashMap)
    }


    /**
     * Shows a non-cancelable dialog whose OK button sets "is_log_off" and starts LoginActivity
     * with CLEAR_TASK and NEW_TASK, removing every existing activity in the task.
     */
    private fun showAlertDialog(message: String) {
        val alertDialog = AlertDialog.Builder(activity!!, R.style.AlertDialogStyle).create()
        alertDialog.setTitle(getString(R.string.app_name))
        alertDialog.setCancelable(false)
        alertDialog.setMessage(message)
        alertDialog.setButton(
            AlertDialog.BUTTON_POSITIVE,
            GarsanixUtils.getString(activity!!, getString(R.string.ok))
        ) { _, _ ->
            alertDialog.dismiss()

            GarsanixApplication.getPref().edit().putBoolean("is_log_off", true).apply()
            startActivity(
                Intent(context, LoginActivity::class.java)
                    .putExtra("activity", "home_activity")
                    .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
            )

        }
        alertDialog.show()
        // The width is set after show() so that it applies to the created window; for example, a
        // 1080 px screen gives a 972 px dialog.
        val window = alertDialog.window!!
        window.setLayout(GarsanixUtils.getScreenWidth(activity!!).times(.9f).toInt(),
            WindowManager.LayoutParams.WRAP_CONTENT)
    }


}
