/*
 * Handles user sign-in by email and password, Facebook and Google, plus fingerprint re-entry and
 * forgot-password routing, while resolving the device's country, state and currency in the
 * background. On start it asks for location permission, checks the location settings, and geocodes
 * the first fix into fields that every sign-in request then sends (empty strings if no fix has
 * arrived yet). Social logins first ask the server whether the account exists: if it does, they
 * sign in directly; if not, they open SocialLoginDialog to collect contact details and hand off to
 * OTP verification. Results from the Google chooser, the country picker and the location-settings
 * dialog all return through onActivityResult, keyed by the request codes held as fields. The
 * social* fields carry values between these asynchronous steps and are read at the moment each
 * request or dialog click runs.
 */
package com.garsanix.user.activities

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentSender
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.location.LocationManager
import android.os.Bundle
import android.provider.Settings
import android.text.TextUtils
import android.util.Log
import android.util.Patterns
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.hardware.fingerprint.FingerprintManagerCompat

import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.FacebookSdk
import com.facebook.GraphRequest
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import com.google.android.gms.auth.api.Auth
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.common.api.ResolvableApiException
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest
import com.google.android.gms.location.LocationSettingsResponse
import com.google.android.gms.location.LocationSettingsStatusCodes
import com.google.android.gms.tasks.OnCompleteListener
import com.google.gson.Gson
import com.garsanix.user.GarsanixApplication
import com.garsanix.user.R
import com.garsanix.user.base.AsteriskPasswordTransformationMethod
import com.garsanix.user.customDialogs.OTPSelectorDialog
import com.garsanix.user.customDialogs.SocialLoginDialog
import com.garsanix.user.firebasedb.FirebaseHelper
import com.garsanix.user.firebasedb.firebasemodels.FirebaseCustomerModel
import com.garsanix.user.models.FaceBookModel
import com.garsanix.user.models.GetIsUserExist
import com.garsanix.user.models.GoogleModel
import com.garsanix.user.models.SignUpModel
import com.garsanix.user.models.UserCurrencyData
import com.garsanix.user.retrofit.APIServices
import com.garsanix.user.utils.Connectivity
import com.garsanix.user.utils.EasyPermissions
import com.garsanix.user.utils.Events
import com.garsanix.user.utils.FingerprintDialog
import com.garsanix.user.utils.GlobalBus
import com.garsanix.user.utils.GarsanixUtils
import com.garsanix.user.utils.LocationActivityHelper
import com.garsanix.user.utils.PermissionDialog

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import java.io.IOException
import java.util.Arrays
import java.util.Currency
import java.util.HashMap
import java.util.Locale

import kotlinx.android.synthetic.main.activity_login.*

import org.greenrobot.eventbus.Subscribe
import org.json.JSONObject

/**
 * Registered on the shared event bus from onCreate to onDestroy, so one instance can receive
 * language-refresh events while it exists. Holds mutable login state that several asynchronous
 * callbacks read and write on the main thread.
 */
class LoginActivity : AppCompatActivity() {
    
    /**
     * Filled from the geocoder's locality; stays empty until a location fix is geocoded, and that
     * empty value is still sent with every sign-in request.
     */
    private var fetchedState: String = ""
    private var fetchedCountryName: String = ""
    /**
     * ISO country code of the geocoded address, sent to the server as u_country_code.
     */
    private var countryNameCode: String = ""
    /**
     * Currency code and symbol derived from countryNameCode in onLocation; both stay empty if
     * geocoding never succeeds.
     */
    private var currencyCode: String = ""
    private var currencySymbol: String = ""

    /**
     * Set once a geocoded address has produced currency data.
     */
    private var locationfetchSuccess: Boolean = false

    /**
     * Cancel on the permission dialog asks for the permission again, so declining keeps the user
     * in the request loop.
     */
    internal var onCancelClickListener: DialogInterface.OnClickListener = DialogInterface.OnClickListener { _, _ -> checkPermission() }
    /**
     * Assigned only in onPermissionsPermanentlyDeclined; onOkClickListener dismisses it, which is
     * reached only through the dialog built there.
     */
    private lateinit var permissionDialog: PermissionDialog
    /**
     * Assigned in onCreate after initViews and checkPermission run; everything that reads the
     * device token from it must run after that assignment.
     */
    private lateinit var sharedPreferences: SharedPreferences

    /**
     * Request code for the Google sign-in chooser; it must differ from successGetCountryCode, the
     * location-resolution code 1 and the codes the Facebook CallbackManager uses, since
     * onActivityResult tells the results apart only by this number.
     */
    private val googleReqCode = 101

    /**
     * Created in callIsUserExist only when the social account is new; onActivityResult and
     * showUserExistDialog use it, so they are only safe after that branch has run.
     */
    lateinit var socialDialog: SocialLoginDialog
    /**
     * Request code matched in onActivityResult; on RESULT_OK the returned send_country_code extra
     * is written into socialDialog.
     */
    var successGetCountryCode = 12
    /**
     * Cleared at the start of each Google result; when another step fills it, signInGoogle and the
     * OTP models send it instead of the account's own email.
     */
    var socialEmail = ""
    /**
     * Both are reset to empty on every new Facebook or Google login, so a new attempt never
     * carries a previous phone number into the user-exists check.
     */
    var socialCountryCode = ""
    var socialPhoneNo = ""

    /**
     * Reports location fixes to callback; onCreate gives it this activity and the callback, and
     * create/resume are only called once location settings are satisfied.
     */
    private var locationActivityHelper = LocationActivityHelper()
    /**
     * Created in onCreate and fed every activity result, so Facebook login results reach the
     * registered FacebookCallback.
     */
    private lateinit var callbackManager: CallbackManager
    /**
     * Rebuilt and connected in every onStart and disconnected in onStop; signInWithGoogle only
     * launches the chooser while it reports connected.
     */
    private lateinit var googleApiClient : GoogleApiClient

    /**
     * Turns the first location fix into country, state and currency data saved through
     * setCurrencyData.
     */
    private var callback = object : LocationActivityHelper.Callback {
        override fun onLocation(location: Location) {
            // Pauses updates right away, so only the first fix is geocoded until the helper is
            // resumed again.
            locationActivityHelper.pause()
            val lat = location.latitude
            val lng = location.longitude
            Log.d("Latitute is ", lat.toString())
            Log.d("Longitute is ", lng.toString())
            // Geocodes with the device's default locale, so the country and locality names come
            // back in that language.
            val gcd = Geocoder(this@LoginActivity, Locale.getDefault())
            val addresses: List<Address>
            try {
                // Asks for at most one address; only addresses[0] is used.
                addresses = gcd.getFromLocation(location.latitude, location.longitude, 1)
                if (addresses != null && !addresses.isEmpty()) {
                    Log.d("Address is ", addresses[0].countryName)
                }
                // With no address every field keeps its earlier value and locationfetchSuccess
                // stays as it was.
                if (addresses == null || addresses.isEmpty()) {
                    return
                }
                // An empty locality leaves fetchedState unchanged instead of blanking it.
                if (!TextUtils.isEmpty(addresses[0].locality)) {
                    fetchedState = addresses[0].locality
                }
                // countryNameCode is updated only when a country name is present, keeping name and
                // code from the same address.
                if (!TextUtils.isEmpty(addresses[0].countryName)) {
                    fetchedCountryName = addresses[0].countryName
                    countryNameCode = addresses[0].countryCode
                }
                // Locale with an empty language and the two-letter country gives that country's
                // currency; for country code US this yields currencyCode USD.
                val currency = Currency.getInstance(Locale("", addresses[0].countryCode))
                currencyCode = currency.currencyCode.toString()

                // getSymbol() formats for the default display locale, so the same currency can
                // give different symbols on devices with different language settings.
                currencySymbol = currency.symbol.toString()

                locationfetchSuccess = true

                // The argument order here is name, state, currency code, symbol, ISO country code,
                // as the UserCurrencyData constructor takes them.
                val data = UserCurrencyData(fetchedCountryName, fetchedState,currencyCode, currencySymbol,
                    countryNameCode)

                // Stored in the application preferences so code outside this activity can read the
                // same currency data.
                GarsanixApplication.setCurrencyData(data,
                    GarsanixApplication.pref
                )

            } catch (e: IOException) {
            }

        }

        // Location errors are only printed; the location fields stay empty and sign-in still
        // proceeds with empty country data.
        override fun onError(throwable: Throwable) {
            throwable.printStackTrace()
        }
    }

    private var mGoogleApiClient: GoogleApiClient? = null
    /**
     * Refreshed by isLocationEnabled on each call before use.
     */
    private var mLocationManager: LocationManager? = null
    /**
     * Request code passed to EasyPermissions and matched again in onRequestPermissionsResult; both
     * places must use this same value.
     */
    val MY_PERMISSIONS_REQUEST_LOCATION = 111

    /**
     * OK closes the permanent-denial dialog and hands over to appDetailIntent.
     */
    internal var onOkClickListener: DialogInterface.OnClickListener = DialogInterface.OnClickListener { _, _ ->
        permissionDialog.dismiss()
        GarsanixUtils.appDetailIntent(this@LoginActivity)
    }

    /**
     * The order matters: the helper must have its activity and callback before checkPermission can
     * lead to switchOnLocation, which calls create and resume on it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Paired with unregister in onDestroy; registering twice or skipping the unregister would
        // break the bus or keep this activity alive.
        GlobalBus.getBus().register(this)
        setContentView(R.layout.activity_login)
        Log.d("Into", "Sign In Activity")
        locationActivityHelper.setActivity(this)
        locationActivityHelper.setCallback(callback)
        mLocationManager = getSystemService(Context.LOCATION_SERVICE) as LocationManager

        initViews()
        checkPermission()

        // A logout extra means this screen was opened because the session ended, so the user sees
        // the notice and the online status is set to 0.
        if (intent.hasExtra("intent_key")) {
            if (intent.getStringExtra("intent_key") == "logout") {
                showSessionExpireDialog()
                FirebaseHelper.setOnlineStatus(0)
            }
        }

        sharedPreferences = getSharedPreferences("pref_user", Context.MODE_PRIVATE)

        // Shows asterisks instead of the password characters while typing.
        et_password.transformationMethod = AsteriskPasswordTransformationMethod()

        // Forgot-password first lets the user choose between text message and email delivery.
        txt_forgot_password.setOnClickListener {
            showOTPOptions()
        }

        txt_sign_up.setOnClickListener {
            startActivity(Intent(this@LoginActivity, SignUpActivity::class.java))
        }
        // Validation runs first, and its failures show their own snackbars; only a valid form
        // reaches the device-token choice.
        btn_sign_in.setOnClickListener {
            GarsanixUtils.hideKeyboard(applicationContext, btn_sign_in)
            if (isValidate()) {
                // Prefers the stored device_token, then the Firebase token, then an empty string;
                // for example, with no stored token and a Firebase token present, the Firebase
                // token is sent.
                val deviceToken = if (sharedPreferences.getString("device_token", "") != null && !TextUtils.isEmpty(
                        sharedPreferences.getString(
                            "device_token",
                            ""
                        )
                    )
                ) {
                    sharedPreferences.getString("device_token", "")
                } else if (GarsanixUtils.getFirebaseToken() != null) {
                    GarsanixUtils.getFirebaseToken().toString()
                } else {
                    ""
                }
                // An empty token stops the sign-in with a generic error, since the server request
                // always includes device_token.
                if (TextUtils.isEmpty(deviceToken)) {
                    GarsanixUtils.showSnackBar(getString(R.string.something_went_wrong), this@LoginActivity)

                } else {
                    callSignIn(deviceToken)
                }
            }
        }

        iv_login_facebook.setOnClickListener {
            // Logging out first makes each tap start a new Facebook login instead of reusing an
            // earlier session.
            LoginManager.getInstance().logOut()
            if (Connectivity.isConnected(this@LoginActivity)) {
                LoginManager.getInstance()
                    .logInWithReadPermissions(this@LoginActivity, Arrays.asList("public_profile"))
            } else {
                GarsanixUtils.showSnackBar(
                    getString(R.string.err_network_response), this@LoginActivity
                )
            }
        }

        iv_login_google.setOnClickListener { signInWithGoogle() }

        // An extra with value home_activity only prefills the email; any other value, or no extra,
        // shows the fingerprint prompt when isLogoff is true.
        if (intent.hasExtra("activity")) {
            if (intent.getStringExtra("activity") == "home_activity") {
                val profile =
                    GarsanixApplication.getLoggedInUser(GarsanixApplication.pref)

                // Social accounts have no password, so their email is not prefilled into the
                // password form.
                if (profile.social_signup != 1) {
                    et_email_id.setText(profile.email)
                }
            } else {
                if (GarsanixApplication.isLogoff()) {
                    fingerPRitDialog()
                }
            }
        } else {
            if (GarsanixApplication.isLogoff()) {
                fingerPRitDialog()
            }
        }

        //Register facebook login callback
        // The SDK's own start-up provider is not part of this build's manifest: start it here
        FacebookSdk.sdkInitialize(applicationContext)
        // Must exist before any Facebook login returns, since onActivityResult passes every result
        // to it without a check.
        callbackManager = CallbackManager.Factory.create()
        val loginManager = LoginManager.getInstance()
        loginManager.registerCallback(callbackManager, object : FacebookCallback<LoginResult> {

            override fun onSuccess(loginResult: LoginResult) {
                // The progress dialog spans the Graph request and is dismissed in its callback
                // before the profile is handled.
                GarsanixUtils.showProgressDialog(this@LoginActivity, true)
                val request = GraphRequest.newMeRequest(
                    loginResult.accessToken
                ) { jsonObject, _ ->
                    GarsanixUtils.dismissProgressDialog()
                    displayUserInfo(jsonObject)
                }
                val parameters = Bundle()
                // Limits the Graph response to the fields displayUserInfo reads.
                parameters.putString("fields", "id,first_name,last_name,email,picture")
                request.parameters = parameters
                request.executeAsync()
            }

            // A cancelled Facebook login leaves the screen unchanged.
            override fun onCancel() {

            }

            override fun onError(error: FacebookException) {
                // Clears the Facebook session on failure so the next tap starts clean.
                LoginManager.getInstance().logOut()
            }
        })
    }

    /**
     * Extracts the Facebook profile from the Graph response and starts the user-exists check with
     * it. optString returns an empty string for any missing field, so a profile without email goes
     * on with email as an empty string.
     */
    fun displayUserInfo(jsonObject: JSONObject) {
        var first_name = ""
        var last_name = ""
        var email = ""
        var id = ""
        var profile_url = ""
        var facebook_profile_url = ""

        id = jsonObject.optString("id")
        first_name = jsonObject.optString("first_name")
        last_name = jsonObject.optString("last_name")
        // Follows the nested picture.data.url path to get the image URL.
        profile_url = jsonObject.optJSONObject("picture").optJSONObject("data").optString("url")
        // optString on the picture object returns its JSON text, not a URL; this text is what is
        // passed on as the photo URL argument.
        facebook_profile_url = jsonObject.optString("picture")
        email = jsonObject.optString("email")


        Log.d("Email", jsonObject.optString("email"))
        Log.d("LastName", jsonObject.optString("last_name"))
        Log.d("fbID", jsonObject.optString("id"))
        Log.d("FaceBookFName", jsonObject.optString("first_name"))
        Log.d("Profile Picture", jsonObject.optString("picture"))

        profile_url = if (profile_url == null) "" else profile_url
        last_name = if (last_name == null) "" else last_name
        // Resets the shared phone fields so this new login's user-exists check sends no phone
        // number.
        socialPhoneNo = ""
        socialCountryCode = ""

        // The Facebook id is passed both as the signup id and in the googleID slot, so later steps
        // find it whichever argument they read.
        callIsUserExist(
            "facebook",
            id,
            first_name,
            last_name,
            profile_url,
            email,
            id,
            facebook_profile_url
        )
    }

    /**
     * Signs in an existing Facebook user and, on status 200, stores the user as logged in and
     * routes by verification state.
     */
    fun callSignInWithFaceBook(
        email: String,
        fb_id: String,
        first_name: String,
        countryCode: String,
        phoneNo: String
    ) {
        if (Connectivity.isConnected(this@LoginActivity)) {
            GarsanixUtils.showProgressDialog(this@LoginActivity, true)
            signInFacebook(email, fb_id, first_name, countryCode, phoneNo)
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe({ signUpModel ->
                    if (signUpModel != null) {
                        if (signUpModel.status == 200) {
                            GarsanixUtils.dismissProgressDialog()
                            // Marking the account as social before loginUser saves it makes the
                            // next fingerprint or home-return visit skip prefilling its email.
                            signUpModel.data.social_signup = 1
                            GarsanixApplication.loginUser(
                                signUpModel.data,
                                this@LoginActivity.sharedPreferences,
                                true
                            )
                            // Verified users go to HomeActivity; others go to OTP verification
                            // with activity set to signup_activity.
                            if (GarsanixApplication.isVerified) {
                                startActivity(
                                    Intent(
                                        this@LoginActivity,
                                        HomeActivity::class.java
                                    )
                                )
                            } else {
                                startActivity(
                                    Intent(
                                        this@LoginActivity,
                                        OTPVerificationActivity::class.java
                                    ).putExtra("activity", "signup_activity")
                                )
                            }
                        } else {
                            // Non-200 statuses show the server's message; the user stays on this
                            // screen.
                            GarsanixUtils.dismissProgressDialog()
                            GarsanixUtils.showSnackBar(
                                signUpModel.message,
                                this@LoginActivity
                            )
                        }
                    }
                }, { throwable ->
                    GarsanixUtils.dismissProgressDialog()
                    Log.e("API error", throwable.toString())
                    GarsanixUtils.showSnackBar(
                        GarsanixUtils.getString(
                            this@LoginActivity,
                            getString(R.string.something_went_wrong)
                        ), this@LoginActivity
                    )
                })
        } else {
            GarsanixUtils.showSnackBar(
                GarsanixUtils.getString(
                    this@LoginActivity,
                    getString(R.string.err_network_response)
                ), this@LoginActivity
            )

        }
    }

    /**
     * Sets every label and hint through the same getString lookup; the language-refresh subscriber
     * calls it again so all labels are reapplied together.
     */
    private fun initViews() {
        txt_email.text = GarsanixUtils.getString(this@LoginActivity, getString(R.string.email))
        et_email_id.hint = GarsanixUtils.getString(this@LoginActivity, getString(R.string.email))

        txt_pass.text = GarsanixUtils.getString(this@LoginActivity, getString(R.string.password))
        et_password.hint = GarsanixUtils.getString(this@LoginActivity, getString(R.string.password))

        txt_forgot_password.text =
            GarsanixUtils.getString(this@LoginActivity, getString(R.string.forgot_password))
        btn_sign_in.text =
            GarsanixUtils.getString(this@LoginActivity, getString(R.string.sign_in))

        txt_or.text = GarsanixUtils.getString(this@LoginActivity, getString(R.string.or))
        txt_social_sign_in.text =
            GarsanixUtils.getString(this@LoginActivity, getString(R.string.social_sign_in))
        txt_sign_up.text =
            GarsanixUtils.getString(this@LoginActivity, getString(R.string.sign_up_for_an_accnt))
    }

    /**
     * Builds the Facebook sign-in form: identity, device info, the phone fields and the geocoded
     * location and currency values as they are at call time.
     */
    private fun signInFacebook(
        email: String,
        id: String,
        first_name: String,
        countryCode: String,
        phoneNo: String
    ): Observable<SignUpModel> {
        var apiInterface = APIServices().apiInterface
        var parameters = HashMap<String, String>()
        parameters.put("first_name", first_name)
        parameters.put("email", email)
        parameters.put("facebook_id", id)
        parameters.put("device_type", "android")
        parameters.put(
            "device_token",
            sharedPreferences.getString("device_token", GarsanixUtils.getFirebaseToken())!!
        )
        parameters.put("country_code", countryCode)
        parameters.put("phone", phoneNo)
        // Location fields hold empty strings when no location fix has been geocoded yet.
        parameters.put("country", fetchedCountryName)
        parameters.put("state", fetchedState)
        parameters.put("currency_code", currencyCode)
        parameters.put("currency_symbol", currencySymbol)
        parameters.put("u_country_code", countryNameCode)
        return apiInterface.signInWithFacebook(parameters)
    }

    /**
     * onStart has already started connecting; the chooser is launched only while the client
     * reports connected.
     */
    private fun signInWithGoogle() {
        if (!googleApiClient.isConnected)
            googleApiClient.connect()

        if (googleApiClient.isConnected) {
            // Signing out first makes Google show the account chooser again instead of reusing the
            // last account.
            Auth.GoogleSignInApi.signOut(googleApiClient).setResultCallback(SignOutResultCallback)
            startActivityForResult(
                Auth.GoogleSignInApi.getSignInIntent(googleApiClient),
                googleReqCode
            )
        }

    }

    /**
     * Routes every activity result by request code: Facebook via callbackManager, googleReqCode
     * for Google sign-in, successGetCountryCode for the country picker and 1 for the
     * location-settings dialog.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Given every result first; the Facebook SDK handles the results that belong to it.
        callbackManager.onActivityResult(requestCode, resultCode, data)

        //Google
        var firstName: String
        var lastName: String
        var email: String
        var googleId: String? = null
        var profile_url: String? = null
        if (requestCode == googleReqCode) {
            // Clearing socialEmail makes signInGoogle use the Google account's email unless
            // another step sets it later.
            socialEmail = ""
            val result = Auth.GoogleSignInApi.getSignInResultFromIntent(data)
            val account = result.signInAccount
            if (result.isSuccess) {
                firstName = account?.displayName.toString()
                // Only the first two space-separated parts are used: "Ann Lee" gives Ann and Lee,
                // "Ann Marie Lee" gives Ann and Marie; a single word takes the last name from
                // familyName.
                if (firstName.contains(" ")) {
                    val splitFullName = firstName.split(" ")
                    firstName = splitFullName[0]
                    lastName = splitFullName[1]
                } else {
                    lastName = account?.familyName.toString()
                }
                email = account?.email.toString()
                googleId = account?.id.toString()
                profile_url = account?.photoUrl.toString()
                Log.d("FirstName = ", firstName)
                Log.d("LastName = ", lastName)
                Log.d("Email = ", email)
                Log.d("PhotoURl = ", profile_url)
                socialPhoneNo = ""
                socialCountryCode = ""
                // The Google id fills both id slots and the photo URL both image slots, matching
                // how the Facebook path calls the same method.
                callIsUserExist(
                    "google",
                    googleId,
                    firstName,
                    lastName,
                    profile_url,
                    email,
                    googleId,
                    profile_url
                )
            }
        }
        // The country picker returns its code in send_country_code, shown in socialDialog with the
        // plus_ format, for example 91 shown as the plus form.
        if (requestCode == successGetCountryCode && resultCode == Activity.RESULT_OK) {
            val countryCode = data!!.getStringExtra("send_country_code")
            Log.d("CountryCode", countryCode)
            socialDialog.setTextForCountry(getString(R.string.plus_, countryCode))
        }

        // Request code 1 is the one switchOnLocation passes to startResolutionForResult.
        if (requestCode == 1) {
            when (resultCode) {
                Activity.RESULT_OK -> {
                    Log.i("LoginActivity", "User agreed to make required location settings changes.")
                    locationActivityHelper.create()
                    locationActivityHelper.resume()
                }
                Activity.RESULT_CANCELED -> {
                    // Declining the settings dialog runs the settings check again, which shows the
                    // dialog again, so location stays required.
                    switchOnLocation()
                    Log.i("LoginActivity", "User chose not to make required location settings changes.")
                }
            }
        }
    }

    /**
     * Asks the server whether the social account exists, then either signs it in or opens
     * SocialLoginDialog to collect details for a new one.
     */
    private fun callIsUserExist(
        signupType: String,
        signupId: String,
        firstName: String,
        lastName: String,
        profileImage: String,
        email: String,
        googleID: String,
        photoURL: String
    ) {
        if (Connectivity.isConnected(this@LoginActivity)) {
            // Stops before showing a progress dialog on an activity that is already finishing.
            if (isFinishing) {
                return
            }

            GarsanixUtils.showProgressDialog(this@LoginActivity, true)
            userExist(signupType, signupId, email).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ userExist ->
                    if (userExist != null) {
                        if (userExist.status == 200) {
                            GarsanixUtils.dismissProgressDialog()
                            // For an existing account the sign-in method is chosen by signupType;
                            // the Facebook path sends the phone fields that displayUserInfo just
                            // cleared.
                            if (userExist.data.isuserexist) {
                                if (signupType == "facebook") {
                                    callSignInWithFaceBook(email, signupId, firstName, socialCountryCode, socialPhoneNo)
                                }
                                if (signupType == "google") {
                                    callSignInWithGoogle(firstName, lastName, email, googleID, photoURL)
                                }
                            } else {
                                // Ask for the missing contact details before verifying the new social user
                                socialDialog = SocialLoginDialog(this@LoginActivity, this@LoginActivity, email)
                                // The listener chain carries every value needed to continue the
                                // sign-up once the dialog is filled in.
                                socialDialog.setOnItemClick(SocialLoginClickListener(UserExistConsumer(this@LoginActivity,
                                    signupType, signupId, googleID, email, firstName, lastName, profileImage, photoURL)))
                                socialDialog.showDialog()
                            }
                        } else {
                            // Non-200 statuses show the server's message and leave the user on
                            // this screen.
                            GarsanixUtils.dismissProgressDialog()
                            GarsanixUtils.showSnackBar(
                                userExist.message,
                                this@LoginActivity
                            )
                        }
                    }
                }, { throwable ->
                        GarsanixUtils.dismissProgressDialog()
                        Log.e("API error", throwable.toString())
                        GarsanixUtils.showSnackBar(
                            GarsanixUtils.getString(
                                this@LoginActivity,
                                getString(R.string.something_went_wrong)
                            ), this@LoginActivity
                        )
                    })
        } else {
            GarsanixUtils.showSnackBar(
                GarsanixUtils.getString(
                    this@LoginActivity,
                    getString(R.string.err_network_response)
                ), this@LoginActivity
            )

        }
    }

    /**
     * Builds the user-exists request; phone and country_code come from socialPhoneNo and
     * socialCountryCode as they are when this runs, which is empty right after a fresh social
     * login.
     */
    private fun userExist(
        signUpType: String,
        signupId: String,
        email: String
    ): Observable<GetIsUserExist> {
        val parameters = HashMap<String, String>()
        parameters.put("signuptype", signUpType)
        parameters.put("signupid", signupId)
        parameters.put("email", email)
        parameters.put("phone", socialPhoneNo)
        parameters.put("country_code", socialCountryCode)
        parameters.put("device_type", "android")
        parameters.put("email", email)
        parameters.put(
            "device_token",
            sharedPreferences.getString("device_token", GarsanixUtils.getFirebaseToken())
        )
        // Only the country name is sent from the geocoded data, not state or currency.
        parameters.put("country", fetchedCountryName)

        return APIServices().apiInterface.isUserExist(parameters)
    }

    /**
     * Signs in an existing Google user; on status 200 it stores the login, writes the Firebase
     * user record if verified, routes onward and closes this screen.
     */
    fun callSignInWithGoogle(
        firstName: String,
        lastName: String,
        email: String,
        googleId: String,
        profile_url: String
    ) {
        if (Connectivity.isConnected(this@LoginActivity)) {
            GarsanixUtils.showProgressDialog(this@LoginActivity, true)
            signInGoogle(firstName, lastName, email, googleId, profile_url)
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe({ signUpModel ->
                    if (signUpModel != null) {
                        if (signUpModel.status == 200) {
                            GarsanixUtils.dismissProgressDialog()
                            // Marks the saved profile as social so the fingerprint and home-return
                            // paths skip prefilling its email.
                            signUpModel.data.social_signup = 1
                            GarsanixApplication.loginUser(
                                signUpModel.data,
                                this@LoginActivity.sharedPreferences,
                                true
                            )
                            if (GarsanixApplication.isVerified) {
                                // The Firebase record uses the full name formatted from first and
                                // last name, the profile image and the value 1.
                                val userObject = FirebaseCustomerModel(
                                    getString(
                                        R.string.fullname,
                                        signUpModel.data.first_name,
                                        signUpModel.data.last_name
                                    ), signUpModel.data.profile_image, 1
                                )
                                FirebaseHelper.addNewUser(
                                    signUpModel.data.id,
                                    userObject
                                )
                                startActivity(
                                    Intent(
                                        this@LoginActivity,
                                        HomeActivity::class.java
                                    )
                                )

                            } else {
                                startActivity(
                                    Intent(
                                        this@LoginActivity,
                                        OTPVerificationActivity::class.java
                                    ).putExtra("activity", "signup_activity")
                                )
                            }
                            // finish() runs for both outcomes, so back does not return to the
                            // login form.
                            finish()
                        } else {
                            GarsanixUtils.dismissProgressDialog()

                            GarsanixUtils.showSnackBar(
                                signUpModel.message,
                                this@LoginActivity
                            )
                        }
                    }
                }, { throwable ->
                    GarsanixUtils.dismissProgressDialog()
                    Log.e("API error", throwable.toString())
                    GarsanixUtils.showSnackBar(
                        GarsanixUtils.getString(
                            this@LoginActivity,
                            getString(R.string.something_went_wrong)
                        ), this@LoginActivity
                    )
                })
        } else {
            GarsanixUtils.showSnackBar(
                GarsanixUtils.getString(
                    this@LoginActivity,
                    getString(R.string.err_network_response)
                ), this@LoginActivity
            )

        }
    }

    /**
     * Sends the Google sign-in as positional arguments, so their order must match the API
     * interface; the two branches differ only in which email is sent.
     */
    private fun signInGoogle(
        firstName: String,
        lastName: String,
        email: String,
        googleId: String,
        profile_url: String
    ): Observable<SignUpModel> {
        val apiInterface = APIServices().apiInterface
        val profileImageURL = if (profile_url.equals(null, ignoreCase = true)) "" else profile_url
        // An empty socialEmail means no other email was collected, so the account's email is used.
        return if (socialEmail.isEmpty()) {
            apiInterface.signInWithGoogle(
                firstName,
                lastName,
                email,
                "android",
                googleId,
                socialCountryCode,
                socialPhoneNo,
                profileImageURL,
                sharedPreferences.getString("device_token", GarsanixUtils.getFirebaseToken()),
                fetchedCountryName,
                fetchedState,
                currencyCode,
                currencySymbol,
                countryNameCode
            )
        } else {
            apiInterface.signInWithGoogle(
                firstName,
                lastName,
                socialEmail,
                "android",
                googleId,
                socialCountryCode,
                socialPhoneNo,
                profileImageURL,
                sharedPreferences.getString("device_token", GarsanixUtils.getFirebaseToken()),
                fetchedCountryName,
                fetchedState,
                currencyCode,
                currencySymbol,
                countryNameCode
            )
        }
    }

    /**
     * Checks in a fixed order and stops at the first failure with its own snackbar: missing email,
     * badly formed email, missing password, then missing device token.
     */
    private fun isValidate(): Boolean {
        if (!TextUtils.isEmpty(et_email_id.text.toString())) {
            // The email is trimmed of characters up to space before matching the platform's email
            // pattern.
            if (!Patterns.EMAIL_ADDRESS.matcher(et_email_id.text!!.trim { it <= ' ' }).matches()) {
                GarsanixUtils.showSnackBar(
                    GarsanixUtils.getString(
                        this@LoginActivity,
                        getString(R.string.val_invalid_email)
                    ), this@LoginActivity
                )
                return false
            } else if (TextUtils.isEmpty(et_password.text.toString())) {
                GarsanixUtils.showSnackBar(
                    GarsanixUtils.getString(
                        this@LoginActivity,
                        getString(R.string.val_enter_password)
                    ), this@LoginActivity
                )
                return false
            } else if (sharedPreferences.getString("device_token", GarsanixUtils.getFirebaseToken()).isEmpty()) {
                GarsanixUtils.showSnackBar(
                    GarsanixUtils.getString(
                        this@LoginActivity,
                        getString(R.string.something_went_wrong)
                    ), this@LoginActivity
                )
                return false
            } else {
                return true
            }
        } else {
            GarsanixUtils.showSnackBar(
                GarsanixUtils.getString(
                    this@LoginActivity,
                    getString(R.string.val_enter_email)
                ), this@LoginActivity
            )
            return false
        }
    }

    /**
     * Signs in with email and password; on status 200 it stores the login, writes the Firebase
     * user record, routes by verification and closes this screen.
     */
    private fun callSignIn(deviceToken: String) {
        if (Connectivity.isConnected(this@LoginActivity)) {
            GarsanixUtils.showProgressDialog(this@LoginActivity, true)
            signIn(deviceToken).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe({ signUpModel ->
                    if (signUpModel != null) {
                        if (signUpModel.status == 200) {
                            GarsanixUtils.dismissProgressDialog()
                            GarsanixApplication.loginUser(
                                signUpModel.data,
                                sharedPreferences,
                                true
                            )

                                // The Firebase user record is written before the isVerified
                                // branch, so it is written for verified and unverified accounts
                                // alike.
                                val userObject = FirebaseCustomerModel(
                                    getString(
                                        R.string.fullname,
                                        signUpModel.data.first_name,
                                        signUpModel.data.last_name
                                    ), signUpModel.data.profile_image, 1
                                )
                                FirebaseHelper.addNewUser(
                                    signUpModel.data.id,
                                    userObject
                                )


                            if (GarsanixApplication.isVerified) {
                                startActivity(
                                    Intent(
                                        this@LoginActivity,
                                        HomeActivity::class.java
                                    )
                                )
                            } else {
                                startActivity(
                                    Intent(
                                        this@LoginActivity,
                                        OTPVerificationActivity::class.java
                                    ).putExtra("activity", "signup_activity")
                                )
                            }
                            finish()
                        } else {
                            // Non-200 statuses show the server's message and leave the form filled
                            // in.
                            GarsanixUtils.dismissProgressDialog()

                            GarsanixUtils.showSnackBar(
                                signUpModel.message,
                                this@LoginActivity
                            )
                        }
                    }
                }, { throwable ->
                    GarsanixUtils.dismissProgressDialog()
                    Log.e("API error", throwable.toString())
                    GarsanixUtils.showSnackBar(
                        GarsanixUtils.getString(
                            this@LoginActivity,
                            getString(R.string.something_went_wrong)
                        ), this@LoginActivity
                    )
                })
        } else {
            GarsanixUtils.showSnackBar(
                GarsanixUtils.getString(
                    this@LoginActivity,
                    getString(R.string.err_network_response)
                ), this@LoginActivity
            )
        }

    }

    /**
     * Builds the password sign-in form from the current field text; only the country name from the
     * geocoded data is included.
     */
    private fun signIn(deviceToken: String): Observable<SignUpModel> {

        val parameters = HashMap<String, String>()
        parameters.put("email", et_email_id.text.toString())
        parameters.put("password", et_password.text.toString())
        parameters.put("device_type", "android")
        parameters.put("device_token", deviceToken)
        parameters.put("country", fetchedCountryName)

        return APIServices().apiInterface.login(parameters)
    }

    /**
     * The dialog reports the chosen title; Text_Message opens phone recovery and any other title
     * opens email recovery.
     */
    private fun showOTPOptions() {
        val otpSelectorDialog = OTPSelectorDialog(
            this@LoginActivity, (this@LoginActivity),
            getString(R.string.send_ver_code_to), false
        )
        otpSelectorDialog.showDialog()
        otpSelectorDialog.setOnItemClick(object : OTPSelectorDialog.OnItemClick {
            override fun onItemClick(title: String) {
                if (title == getString(R.string.Text_Message)) {
                    startActivity(
                        Intent(
                            this@LoginActivity.applicationContext,
                            ForgotPassPhoneActivity::class.java
                        ).putExtra("otp_type", "phone")
                    )
                } else {
                    startActivity(
                        Intent(
                            this@LoginActivity.applicationContext,
                            ForgotPassActivity::class.java
                        ).putExtra("otp_type", "email")
                    )
                }
            }
        })
    }

    /**
     * Opens the delivery choice for a new Facebook user, then passes a JSON FaceBookModel to OTP
     * verification.
     */
    private fun showOTPOptionsForFacebook(
        first_name: String,
        last_name: String,
        profile_url: String,
        id: String
    ) {
        val otpSelectorDialog =
            OTPSelectorDialog(
                this@LoginActivity, (this@LoginActivity),
                GarsanixUtils.getString(this@LoginActivity, getString(R.string.send_ver_code_to)),
                false
            )
        otpSelectorDialog.showDialog()
        otpSelectorDialog.setOnItemClick(object : OTPSelectorDialog.OnItemClick {
            override fun onItemClick(title: String) {
                // Built when an option is tapped, so socialEmail, socialCountryCode and
                // socialPhoneNo are read at that moment, not when the dialog was opened.
                val facebookModel = FaceBookModel(
                    first_name,
                    last_name,
                    profile_url,
                    socialEmail,
                    id,
                    socialCountryCode,
                    socialPhoneNo,
                    "android",
                    sharedPreferences.getString("device_token", GarsanixUtils.getFirebaseToken())
                )
                val modelJson = Gson().toJson(facebookModel)
                // The phone option also passes the full number formatted from country code and
                // phone; the email option passes only the model.
                if (title == getString(R.string.Text_Message)) {
                    startActivity(
                        Intent(
                            this@LoginActivity.applicationContext,
                            OTPVerificationActivity::class.java
                        )
                            .putExtra("facebook_model", modelJson)
                            .putExtra("otp_type", "phone")
                            .putExtra(
                                "phone",
                                getString(R.string.phone_with_country, socialCountryCode, socialPhoneNo)
                            )
                            .putExtra("model_type", "facebook_model")
                            .putExtra("activity", "new_login_activity")
                    )
                } else {
                    startActivity(
                        Intent(
                            this@LoginActivity.applicationContext,
                            OTPVerificationActivity::class.java
                        )
                            .putExtra("facebook_model", modelJson)
                            .putExtra("otp_type", "email").putExtra("model_type", "facebook_model")
                            .putExtra("activity", "new_login_activity")
                    )
                }
            }
        })
    }

    /**
     * The Google version of the Facebook flow above: it serializes a GoogleModel and sends it to
     * OTP verification with phone or email delivery.
     */
    private fun showOTPOptionsForGoogle(
        first_name: String,
        last_name: String,
        profile_url: String,
        email: String,
        googleId: String
    ) {
        val otpSelectorDialog =
            OTPSelectorDialog(
                this@LoginActivity, (this@LoginActivity),
                GarsanixUtils.getString(this@LoginActivity, getString(R.string.send_ver_code_to)),
                false
            )
        otpSelectorDialog.showDialog()
        otpSelectorDialog.setOnItemClick(object : OTPSelectorDialog.OnItemClick {
            override fun onItemClick(title: String) {
                // Computed at tap time from the profile URL passed in.
                val profileURL = if (profile_url.equals(null, ignoreCase = true)) "" else profile_url
                val googleModel = GoogleModel(
                    first_name, last_name, email,
                    googleId,
                    socialCountryCode, socialPhoneNo, profileURL,
                    "android", sharedPreferences.getString(
                        "device_token",
                        GarsanixUtils.getFirebaseToken()
                    )
                )
                val modelJson = Gson().toJson(googleModel)
                // Only the phone option adds the formatted phone extra.
                if (title == getString(R.string.Text_Message)) {
                    startActivity(
                        Intent(
                            this@LoginActivity.applicationContext,
                            OTPVerificationActivity::class.java
                        )
                            .putExtra("google_model", modelJson)
                            .putExtra("otp_type", "phone")
                            .putExtra(
                                "phone",
                                getString(R.string.phone_with_country, socialCountryCode, socialPhoneNo)
                            )
                            .putExtra("model_type", "google_model")
                            .putExtra("activity", "new_login_activity")
                    )
                } else {
                    startActivity(
                        Intent(
                            this@LoginActivity.applicationContext,
                            OTPVerificationActivity::class.java
                        )
                            .putExtra("google_model", modelJson)
                            .putExtra("otp_type", "email")
                            .putExtra("model_type", "google_model")
                            .putExtra("activity", "new_login_activity")
                    )
                }
            }
        })
    }

    /**
     * Builds a new client with email scope on each start, so signInWithGoogle always uses a client
     * made for the current visible period.
     */
    override fun onStart() {
        super.onStart()
        val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestEmail()
            .build()
        googleApiClient = GoogleApiClient.Builder(this@LoginActivity)
            .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
            .build()
        googleApiClient.connect()
    }

    override fun onStop() {
        super.onStop()
        // Only a connected client is disconnected; onStart creates and connects a new one next
        // time.
        if (googleApiClient.isConnected) {
            googleApiClient.disconnect()
        }
    }

    /**
     * Runs the same user-exists request as callIsUserExist but with the opposite meaning: here an
     * existing match means the phone number is taken, and no match leads on to OTP verification.
     */
    fun callIsUserExistForPhone(
        signupType: String,
        signupId: String,
        first_name: String,
        last_name: String,
        profile_url: String,
        email: String,
        googleId: String,
        photoURL: String
    ) {
        if (Connectivity.isConnected(this@LoginActivity)) {
            GarsanixUtils.showProgressDialog(this@LoginActivity, true)
            userExist(signupType, signupId, email).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).subscribe({ userExist ->
                    if (userExist != null) {
                        if (userExist.status == 200) {
                            GarsanixUtils.dismissProgressDialog()
                            if (userExist.data.isuserexist) {
                                // A taken number shows a dialog that reopens socialDialog so
                                // another number can be entered.
                                showUserExistDialog(getString(R.string.phone_no_is_already_taken))
                            } else {
                                if (signupType == "facebook") {
                                    showOTPOptionsForFacebook(
                                        first_name,
                                        last_name,
                                        profile_url,
                                        signupId
                                    )
                                }
                                // Google passes photoURL and the collected socialEmail; Facebook
                                // passes profile_url and uses signupId as its id.
                                if (signupType == "google") {
                                    showOTPOptionsForGoogle(
                                        first_name,
                                        last_name,
                                        photoURL,
                                        socialEmail,
                                        googleId
                                    )
                                }
                            }
                        } else {
                            GarsanixUtils.dismissProgressDialog()
                            GarsanixUtils.showSnackBar(
                                userExist.message,
                                this@LoginActivity
                            )
                        }
                    }
                }, { throwable ->
                    GarsanixUtils.dismissProgressDialog()
                    Log.e("API error", throwable.toString())
                    GarsanixUtils.showSnackBar(
                        GarsanixUtils.getString(
                            this@LoginActivity,
                            getString(R.string.something_went_wrong)
                        ), this@LoginActivity
                    )
                })
        } else {
            GarsanixUtils.showSnackBar(
                GarsanixUtils.getString(
                    this@LoginActivity,
                    getString(R.string.err_network_response)
                ), this@LoginActivity
            )

        }
    }

    /**
     * A non-cancelable notice with a single button that only closes it.
     */
    private fun showSessionExpireDialog() {
        val alertDilog = AlertDialog.Builder(this@LoginActivity, R.style.AlertDialogStyle).create()
        alertDilog.setTitle(getString(R.string.app_name))
        alertDilog.setCancelable(false)
        alertDilog.setMessage(GarsanixUtils.getString(this@LoginActivity, getString(R.string.session_expired)))
        alertDilog.setButton(
            AlertDialog.BUTTON_POSITIVE,
            GarsanixUtils.getString(this@LoginActivity, getString(R.string.yes)),
            DialogInterface.OnClickListener { _, _ ->
                alertDilog.dismiss()
            }
        )
        alertDilog.show()
    }

    /**
     * Not cancelable; its only button closes it and shows socialDialog again so the user can
     * change the details.
     */
    private fun showUserExistDialog(message: String) {
        val alertDilog = AlertDialog.Builder(this@LoginActivity, R.style.AlertDialogStyle).create()
        alertDilog.setTitle(getString(R.string.app_name))
        alertDilog.setCancelable(false)
        alertDilog.setMessage(message)
        alertDilog.setButton(
            AlertDialog.BUTTON_POSITIVE,
            GarsanixUtils.getString(
                this@LoginActivity,
                getString(R.string.yes)
            ),
            DialogInterface.OnClickListener { dialog, which ->
                alertDilog.dismiss()
                socialDialog.showDialog()
            })
        alertDilog.show()
    }

    /**
     * Prefills the saved email for non-social accounts, then offers fingerprint login only when
     * the device has fingerprint hardware, at least one enrolled fingerprint and the saved setting
     * equals the yes string.
     */
    private fun fingerPRitDialog() {
        val profile =
            GarsanixApplication.getLoggedInUser(GarsanixApplication.pref)
        if (profile.social_signup != 1) {
            et_email_id.setText(profile.email)
        }
        val fingerprintManager = FingerprintManagerCompat.from(applicationContext)
        if (fingerprintManager.isHardwareDetected && fingerprintManager.hasEnrolledFingerprints()) {
            // Compared against the current yes resource text, so the stored setting must match
            // that exact text.
            if (profile.usersetting.fingerprint_facial_setting == getString(R.string.yes)) {
                //Set Fingerprint

                FingerprintDialog.newInstance(
                    GarsanixUtils.getString(this@LoginActivity, getString(R.string.sign_in)),
                    GarsanixUtils.getString(this@LoginActivity, getString(R.string.confirm_your_fingerprint)),
                    object : FingerprintDialog.OnDialogClickListener {
                        // Error and cancel do nothing, leaving the normal form available.
                        override fun onError() {
                        }

                        override fun onCancel() {
                        }

                        override fun onAuthenticated() {
                            openHomeActivity()
                        }
                    }).show(supportFragmentManager, FingerprintDialog.FRAGMENT_TAG)
            }

        }
    }

    /**
     * Writes is_log_off as false before opening HomeActivity and closing this screen.
     */
    private fun openHomeActivity() {
        GarsanixApplication.pref.edit().putBoolean("is_log_off", false).apply()
        startActivity(Intent(this@LoginActivity, HomeActivity::class.java))
        finish()
    }

    /**
     * Receives bus events while registered; only the refresh_language message is handled, and it
     * reapplies all labels.
     */
    @Subscribe
    fun message(activityFragmentMessage: Events.FragmentActivityMessage) {
        if (activityFragmentMessage.message == getString(R.string.refresh_language)) {
            initViews()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Matches the register in onCreate.
        GlobalBus.getBus().unregister(this)
    }

    /**
     * Requests location permission; a grant goes on to the settings check, a denial asks again,
     * and a permanent decline builds PermissionDialog with the OK and cancel listeners.
     */
    private fun checkPermission() {
        EasyPermissions.requestPermissions(
            this@LoginActivity, object : EasyPermissions.PermissionCallbacks {
                override fun onPermissionsGranted(requestCode: Int, perms: List<String>) {
                    switchOnLocation()
                }

                override fun onPermissionsDenied(requestCode: Int, perms: List<String>) {
                    checkPermission()
                }

                override fun onPermissionsPermanentlyDeclined(requestCode: Int, perms: List<String>) {
                    permissionDialog = PermissionDialog(
                        this@LoginActivity,
                        onOkClickListener, onCancelClickListener, "Location Permission denied", getString(R.string.app_name)
                    )
                }
            },
            "Please enable location permission",
            MY_PERMISSIONS_REQUEST_LOCATION,
            "android.permission-group.LOCATION"
        )
    }

    /**
     * Shows the enable-location alert when both providers are off and returns a fresh provider
     * check.
     */
    private fun checkLocation(): Boolean {
        if (!isLocationEnabled())
            showAlert()
        return isLocationEnabled()
    }

    /**
     * Cancel reopens the same alert, so the only way out is the settings screen.
     */
    private fun showAlert() {
        val dialog = AlertDialog.Builder(this)
        dialog.setTitle("Enable Location")
            .setMessage(GarsanixUtils.getString(this@LoginActivity, getString(R.string.location_msg)))
            .setPositiveButton("Location Settings", object : DialogInterface.OnClickListener {
                override fun onClick(dialogInterface: DialogInterface, which: Int) {
                    val myIntent = Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
                    startActivity(myIntent)
                }
            })
            .setNegativeButton("Cancel", object : DialogInterface.OnClickListener {
                override fun onClick(dialogInterface: DialogInterface, which: Int) {
                    showAlert()
                }
            })
        dialog.show()
    }

    /**
     * Location counts as enabled if either the GPS or the network provider is on.
     */
    private fun isLocationEnabled(): Boolean {
        mLocationManager = getSystemService(Context.LOCATION_SERVICE) as LocationManager
        val locationManager = mLocationManager!!
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) || locationManager
            .isProviderEnabled(LocationManager.NETWORK_PROVIDER)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // Any result other than a grant, including an empty result, leads back to checkPermission.
        when (requestCode) {
            MY_PERMISSIONS_REQUEST_LOCATION -> {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.size > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    switchOnLocation()
                } else {
                    checkPermission()
                }

                return
            }
        }
    }

    /**
     * Asks the platform whether current settings allow high-accuracy updates every 10 seconds (5
     * seconds at fastest); if they do, the helper starts, otherwise the settings dialog is offered
     * when it can be shown.
     */
    private fun switchOnLocation() {
        val currentActivity = this
        val client = LocationServices.getSettingsClient(currentActivity)
        val builder = LocationSettingsRequest.Builder()
        // This request is only used to describe what the settings check must allow.
        val locationRequest = LocationRequest()
        locationRequest.interval = 10000
        locationRequest.fastestInterval = 5000
        locationRequest.priority = LocationRequest.PRIORITY_HIGH_ACCURACY
        builder.addLocationRequest(locationRequest)
        val task = client.checkLocationSettings(builder.build())
        task.addOnCompleteListener(currentActivity, OnCompleteListener<LocationSettingsResponse> { task ->
            if (task.isSuccessful) {
                locationActivityHelper.create()
                locationActivityHelper.resume()
            } else {
                val exception = task.exception
                if (exception != null) {
                    // Any status other than these two leaves location off without further action.
                    when ((exception as ApiException).statusCode) {
                        CommonStatusCodes.RESOLUTION_REQUIRED ->
                            // Location settings are not satisfied. But could be fixed by showing the
                            // user a dialog.
                            try {
                                Log.i("LogInActivity", "Show location enable library")
                                // Cast to a resolvable exception.
                                val resolvable = exception as ResolvableApiException
                                // Show the dialog by calling startResolutionForResult(),
                                // and check the result in onActivityResult().
                                resolvable.startResolutionForResult(
                                    this@LoginActivity,
                                    1
                                )
                            } catch (e: IntentSender.SendIntentException) {
                                Log.i("LogInActivity", "PendingIntent unable to execute request.")
                            }

                        // Settings that cannot be changed from a dialog only get a long toast.
                        LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE -> {
                            // Location settings are not satisfied. However, we have no way
                            // to fix the settings so we won't show the dialog.
                            Log.i(
                                "LogInActivity",
                                "Location settings are inadequate, and cannot be fixed here. Fix in Settings."
                            )
                            Toast.makeText(
                                this@LoginActivity,
                                "Location settings are inadequate, and cannot be fixed here. Fix in Settings.",
                                Toast.LENGTH_LONG
                            ).show()
                        }
                    }
                }
            }
        })

    }

}
