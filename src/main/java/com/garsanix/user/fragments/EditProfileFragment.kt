/*
 * Lets the logged-in user edit their stored profile and picture, then sends the changes to the
 * server. The fields are filled from the locally saved user, and every label is resolved through
 * GarsanixUtils.getString. A language-refresh event on the global bus re-applies the labels. A new
 * picture goes through storage permission, then camera or gallery, then the cropper and
 * compression, which set imagePath and profilePath. If a picture was picked, the update first
 * uploads profilePath to S3 under a timestamp key stored in userImageName, and only then posts the
 * multipart form that points profile_image at that key. On success the user is saved locally and
 * in Firebase, and the screen is replaced by MyProfileFragment.
 */
package com.garsanix.user.fragments

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.text.TextUtils
import android.util.Log
import android.util.Patterns
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.Fragment
import com.amazonaws.auth.CognitoCachingCredentialsProvider
import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility
import com.amazonaws.services.s3.AmazonS3Client
import com.facebook.drawee.view.SimpleDraweeView
import com.garsanix.user.GarsanixApplication
import com.garsanix.user.R
import com.garsanix.user.activities.CountryCodeActivity
import com.garsanix.user.firebasedb.FirebaseHelper
import com.garsanix.user.firebasedb.firebasemodels.FirebaseCustomerModel
import com.garsanix.user.models.SignUpModel
import com.garsanix.user.retrofit.APIServices
import com.garsanix.user.utils.AppConstants
import com.garsanix.user.utils.Connectivity
import com.garsanix.user.utils.EasyPermissions
import com.garsanix.user.utils.Events
import com.garsanix.user.utils.GlobalBus
import com.garsanix.user.utils.ImageCompression
import com.garsanix.user.utils.GarsanixUtils
import com.garsanix.user.utils.MediaHelper
import com.garsanix.user.utils.PermissionDialog
import com.theartofdev.edmodo.cropper.CropImage
import com.theartofdev.edmodo.cropper.CropImageView
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.fragment_edit_profile.*
import okhttp3.MultipartBody
import org.greenrobot.eventbus.Subscribe
import java.io.File

class EditProfileFragment : Fragment() {
    /**
     * Request code for CountryCodeActivity; onActivityResult matches it to write the picked code
     * into et_country_code.
     */
    private var successGetCountryCode = 12
    private lateinit var sharedPreferences: SharedPreferences

    /**
     * Used as the cancel action of the PermissionDialog built when storage permission is
     * permanently declined. It reads permissionDialog, which is lateinit and only assigned in that
     * callback.
     */
    internal var onCancelClickListener: DialogInterface.OnClickListener = DialogInterface.OnClickListener { dialog, id ->
        permissionDialog.dismiss()
    }
    /**
     * OK action of the same dialog: it closes the dialog and sends the user to the app's system
     * details screen, where the permission can be granted by hand.
     */
    internal var onOkClickListener: DialogInterface.OnClickListener = DialogInterface.OnClickListener { dialog, which ->
        permissionDialog.dismiss()
        GarsanixUtils.appDetailIntent(activity)
    }


    /**
     * Bus handler; only a message equal to the refresh_language string re-runs setViews, so the
     * labels switch language without rebuilding the view.
     */
    @Subscribe
    fun message(activityFragmentMessage: Events.FragmentActivityMessage) {
        if (activityFragmentMessage.message == getString(R.string.refresh_language)) {
            setViews()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Registration here is matched by the unregister call in onDestroyView; without it this
        // fragment would keep receiving bus events after its view is gone.
        GlobalBus.getBus().register(this)
        return inflater.inflate(R.layout.fragment_edit_profile, container, false)

    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val textToolbarTitle :AppCompatTextView= view.findViewById(R.id.toolbar_title)
        textToolbarTitle.text = GarsanixUtils.getString(activity!!, getString(R.string.edit_profile))
        // Kept for callUpdateProfile, which hands it to GarsanixApplication.loginUser to store the
        // updated user.
        sharedPreferences = activity!!.getSharedPreferences("pref_user", Context.MODE_PRIVATE)
        imageCompression = ImageCompression(activity)
        // Both helpers must exist before the user can tap the picture: camera() needs
        // mediaHelpers, and the crop result needs imageCompression.
        mediaHelpers = MediaHelper(this)

        val edtCountryCode:AppCompatEditText= view.findViewById(R.id.et_country_code)
        edtCountryCode.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                startActivityForResult(                       Intent(activity, CountryCodeActivity::class.java),
                    successGetCountryCode)
            }
        })
        // initViews puts the stored values into the fields, and setViews then sets the labels and
        // hints.
        initViews()
        setViews()
        val button : AppCompatButton = view.findViewById(R.id.btn_update)
        button.setOnClickListener(object :View.OnClickListener{
            override fun onClick(v: View?) {
                // A non-empty imagePath means a crop succeeded, so the picture is uploaded first
                // and the upload listener calls callUpdateProfile once the transfer completes.
                // Otherwise the form is sent straight away.
                if (isValidate()) {
                    if (!TextUtils.isEmpty(imagePath)) {
                        uploadWithTransferUtility()
                    } else {
                        callUpdateProfile()
                    }
                }
            }
        })
        val simpleDV : SimpleDraweeView = view.findViewById(R.id.sdv_profile)
        simpleDV.setOnClickListener(object :View.OnClickListener{
            override fun onClick(v: View?) {
                // The image chooser opens only from the permission-granted callback, so a tap
                // without storage permission shows the system request first.
                setStoragePermission()
            }
        })

    }

    /**
     * Every label and hint is resolved through GarsanixUtils.getString so the current app language
     * applies. The method can be called again at any time while the view exists.
     */
    private fun setViews() {
        val textViewFName:AppCompatTextView=requireView().findViewById(R.id.txt_first_name)
        textViewFName.text = GarsanixUtils.getString(activity!!, getString(R.string.first_name))
        val txtEditFName:AppCompatEditText=requireView().findViewById(R.id.et_first_name)
        txtEditFName.hint = GarsanixUtils.getString(activity!!, getString(R.string.enter_first_name))
        val textViewLast:AppCompatTextView=requireView().findViewById(R.id.txt_last_name)
        textViewLast.text = GarsanixUtils.getString(activity!!, getString(R.string.last_name))
        val edtTextLastName:AppCompatEditText=requireView().findViewById(R.id.et_last_name)
        edtTextLastName.hint = GarsanixUtils.getString(activity!!, getString(R.string.enter_last_name))

        val txtEmailLabel:AppCompatTextView=requireView().findViewById(R.id.txt_email)
        txtEmailLabel.text = GarsanixUtils.getString(activity!!, getString(R.string.email))
        val edtEmail:AppCompatEditText=requireView().findViewById(R.id.et_email_id)
        edtEmail.hint = GarsanixUtils.getString(activity!!, getString(R.string.enter_email))

        val txtCodeLabelCode:AppCompatTextView=requireView().findViewById(R.id.txt_code)
        txtCodeLabelCode.text = GarsanixUtils.getString(activity!!, getString(R.string.code))
        val edtCodeLabel:AppCompatEditText=requireView().findViewById(R.id.et_country_code)
        // The country code field uses the same code string for both its label and its hint.
        edtCodeLabel.hint = GarsanixUtils.getString(activity!!, getString(R.string.code))



        val txtLabelMobile:AppCompatTextView=requireView().findViewById(R.id.txt_mobile)
        txtLabelMobile.text = GarsanixUtils.getString(activity!!, getString(R.string.Mobile))
        val edtMobile:AppCompatEditText=requireView().findViewById(R.id.et_mobile_no)
        edtMobile.hint = GarsanixUtils.getString(activity!!, getString(R.string.enter_mobile_no))
        val btnUpdate:AppCompatButton=requireView().findViewById(R.id.btn_update)
        btnUpdate.text = GarsanixUtils.getString(activity!!, getString(R.string.update_profile))


        val txtLabelCountryName:AppCompatTextView=requireView().findViewById(R.id.txtCountryName)
        txtLabelCountryName.text = GarsanixUtils.getString(activity!!, getString(R.string.country))
        val edtCountryName:AppCompatEditText=requireView().findViewById(R.id.etCountryName)
        edtCountryName.hint = GarsanixUtils.getString(activity!!, getString(R.string.select_country))

        val txtLabelStateName:AppCompatTextView=requireView().findViewById(R.id.txtStateName)
        txtLabelStateName.text = GarsanixUtils.getString(activity!!, getString(R.string.state))
        val edtCStateName:AppCompatEditText=requireView().findViewById(R.id.etStateName)
        edtCStateName.hint = GarsanixUtils.getString(activity!!, getString(R.string.select_state))
    }

    private fun initViews() {
        val currentUser = GarsanixApplication.getLoggedInUser(GarsanixApplication.getPref())
        // If first_name holds exactly one space, it is split across both fields and the stored
        // last_name is not shown. For example, "Ana Maria" gives "Ana" and "Maria", and "Ana "
        // gives "Ana" and an empty last name. "Ana Maria Ruiz" splits into 3 parts, so the stored
        // names are used as they are.
        if (currentUser.first_name.contains(" ")) {
            if (currentUser.first_name.split(" ").size == 2) {
                val name = currentUser.first_name.split(" ")

                et_first_name.setText(name[0])
                et_last_name.setText(name[1])
            } else {
                et_first_name.setText(currentUser.first_name)
                et_last_name.setText(currentUser.last_name)

            }
        } else {
            et_first_name.setText(currentUser.first_name)
            et_last_name.setText(currentUser.last_name)

        }

           sdv_profile.setImageURI(currentUser.profile_image)
        et_email_id.setText(currentUser.email)
        etCountryName.setText(currentUser.useraddress.country)
        etStateName.setText(currentUser.useraddress.state)

        var countryCode = ""
        // A stored code that lacks the plus string is passed through the plus_ format string. A
        // code that already has it is shown unchanged.
        if (!currentUser.country_code.contains(getString(R.string.plus))) {
            countryCode = getString(R.string.plus_, currentUser.country_code)
        } else {
            countryCode = currentUser.country_code
        }
        et_country_code.setText(countryCode)
        et_mobile_no.setText(currentUser.phone)
        // Puts each cursor after the loaded text so that typing appends to it.
        et_first_name.setSelection(et_first_name.length())
        et_last_name.setSelection(et_last_name.length())
        et_email_id.setSelection(et_email_id.length())
        et_country_code.setSelection(et_country_code.length())
        et_mobile_no.setSelection(et_mobile_no.length())

    }

    /**
     * Empty until handleCrop receives a non-empty compressed path. Its emptiness chooses between
     * the upload path and the direct update, and whether updateProfile adds profile_image.
     */
    private var imagePath: String = ""
    /**
     * Set by uploadWithTransferUtility to the upload timestamp, and read by updateProfile to build
     * the same object URL.
     */
    private var userImageName: String = ""


    /**
     * The checks run in a fixed order, and the first failure shows its snackbar and returns false,
     * so only one message appears per tap. The country code is rejected only when it is exactly
     * one character long, such as a lone "+". The mobile check counts the untrimmed length, so
     * "987654321" (9 characters) fails with the length message.
     */
    private fun isValidate(): Boolean {
        if (TextUtils.isEmpty(et_first_name.text.toString().trim())) {
            GarsanixUtils.showSnackBar(GarsanixUtils.getString(activity!!, getString(R.string.val_enter_first_name)), activity)
            return false
        }

        if (TextUtils.isEmpty(et_last_name.text.toString().trim())) {
            GarsanixUtils.showSnackBar(GarsanixUtils.getString(activity!!, getString(R.string.val_enter_last_name)), activity)
            return false
        }

        if (TextUtils.isEmpty(et_email_id.text.toString().trim())) {
            GarsanixUtils.showSnackBar(GarsanixUtils.getString(activity!!, getString(R.string.val_enter_email)), activity)
            return false
        }

        // Matches the trimmed email against Android's built-in EMAIL_ADDRESS pattern. An empty
        // email never reaches this check because the one above already returned.
        if (!Patterns.EMAIL_ADDRESS.matcher(et_email_id.text!!.trim()).matches()) {
            GarsanixUtils.showSnackBar(GarsanixUtils.getString(activity!!, getString(R.string.val_invalid_email)), activity)
            return false
        }

        if (et_country_code.text.toString().length == 1) {
            GarsanixUtils.showSnackBar(GarsanixUtils.getString(activity!!, getString(R.string.val_enter_country_code)), activity)
            return false
        }

        if (TextUtils.isEmpty(et_mobile_no.text.toString().trim())) {
            GarsanixUtils.showSnackBar(GarsanixUtils.getString(activity!!, getString(R.string.val_enter_mob_no)), activity)
            return false
        }

        if (et_mobile_no.text.toString().length < 10) {
            GarsanixUtils.showSnackBar(GarsanixUtils.getString(activity!!, getString(R.string.val_mob_no_length)), activity)
            return false
        }
        return true
    }

    private fun callUpdateProfile() {
        // Without a connection, only a snackbar is shown and no request is built.
        if (Connectivity.isConnected(activity)) {
            GarsanixUtils.showProgressDialog(activity!!, true)
            // The form is built on the calling (main) thread when updateProfile reads the fields.
            // Only the network call runs on the io scheduler, and the result comes back on the
            // main thread.
            updateProfile()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer<SignUpModel> { signUpModel ->

                    if (signUpModel != null) {

                        // Status 200 saves the returned user to preferences and writes a Firebase
                        // user entry. That entry holds the formatted full name, the image URL and
                        // the value 1, under the returned user id.
                        if (signUpModel!!.status == 200) {
                            GarsanixUtils.dismissProgressDialog()
                            val data = GarsanixApplication.getLoggedInUser(GarsanixApplication.getPref())
                            GarsanixApplication.loginUser(signUpModel!!.data, sharedPreferences, true)
                            val model = FirebaseCustomerModel(
                                GarsanixApplication.applicationContext().getString(R.string.fullname, signUpModel.data.first_name, signUpModel.data.last_name),
                                signUpModel.data.profile_image,
                                1
                            )
                            FirebaseHelper.addNewUser(signUpModel!!.data.id, model)
                            // The request can finish after the fragment is detached. Saving still
                            // happens, but showSuccessDialog needs activity!!, so it is skipped
                            // then.
                            if (!isAdded) return@Consumer
                            showSuccessDialog(signUpModel!!.message)
                        } else {
                            GarsanixUtils.dismissProgressDialog()
                            // On a status other than 200, the server's own message is shown and
                            // the form stays open for another try.
                            GarsanixUtils.showSnackBar(signUpModel!!.message, activity)

                        }

                    }
                }, Consumer<Throwable?> { t ->
                    GarsanixUtils.dismissProgressDialog()
                    // The progress dialog is dismissed before the isAdded check, so it never stays
                    // on screen after a failure, even when the fragment has left.
                    if (!isAdded) return@Consumer
                    Log.e("API error", t.toString())
                    GarsanixUtils.showSnackBar(GarsanixUtils.getString(activity!!, getString(R.string.something_went_wrong)), activity)
                })

        } else {
            GarsanixUtils.showSnackBar(GarsanixUtils.getString(activity!!, getString(R.string.err_network_response)), activity)
        }


    }

    /**
     * Returns a cold Observable, so nothing is sent until callUpdateProfile subscribes. All text
     * parts are trimmed.
     */
    private fun updateProfile(): Observable<SignUpModel> {

        var builder = MultipartBody.Builder().setType(MultipartBody.FORM)

        if (!TextUtils.isEmpty(imagePath)) {
            // The URL is built from the region name, the bucket and userImageName. With
            // userImageName "123" it ends in "/garsanix1/123.jpg", the key the upload used.
            builder.addFormDataPart("profile_image", "https://s3." + AppConstants.AMAZON_REGION.getName() + ".amazonaws.com/garsanix1/" + "$userImageName.jpg")
        }
        val currentUser = GarsanixApplication.getLoggedInUser(GarsanixApplication.getPref())
        // is_email_change is "0" only when the trimmed email equals the stored one exactly, so a
        // change in letter case alone sends "1".
        if (et_email_id.text.toString().trim() == currentUser.email) {
            builder.addFormDataPart("is_email_change", "0")
        } else {
            builder.addFormDataPart("is_email_change", "1")

        }
        builder.addFormDataPart("first_name", et_first_name.text.toString().trim())
        builder.addFormDataPart("last_name", et_last_name.text.toString().trim())
        builder.addFormDataPart("email", et_email_id.text.toString().trim())
        builder.addFormDataPart("country_code", et_country_code.text.toString().trim())
        builder.addFormDataPart("phone", et_mobile_no.text.toString().trim())
        val requestBody = builder.build()

        val serviceInterface = APIServices().getApiInterface()
        return serviceInterface.editProfile(requestBody)
    }

    private lateinit var permissionDialog: PermissionDialog
    private fun setStoragePermission() {

        val permissionCallbacks = object : EasyPermissions.PermissionCallbacks {
            override fun onPermissionsGranted(requestCode: Int, perms: MutableList<String>) {
                selectImage()

            }
            override fun onPermissionsDenied(requestCode: Int, perms: MutableList<String>) {
                GarsanixUtils.showSnackBar("Permission denied", activity)

            }

            override fun onPermissionsPermanentlyDeclined(requestCode: Int, perms: MutableList<String>) {

                permissionDialog = PermissionDialog(
                    activity, onOkClickListener, onCancelClickListener, GarsanixUtils.getString(
                        activity!!, resources.getString(R.string.msg_permanent_denied_profile_permission_storage)
                    ), resources.getString(R.string.app_name)
                )
            }
        }
        // Request code 110 for the storage permission group. Results arrive through
        // onRequestPermissionsResult, which forwards them to EasyPermissions to trigger the
        // callbacks above.
        EasyPermissions.requestPermissions(
            this, permissionCallbacks, GarsanixUtils.getString(activity!!, resources.getString(R.string.msg_allow_storage)), 110, android.Manifest.permission_group.STORAGE
        )
    }

    /**
     * The option index picks the action: 0 starts the camera, 1 opens the gallery picker with
     * request code 200, and 2 only closes the dialog.
     */
    private fun selectImage() {
        val items = arrayOfNulls<CharSequence>(3)
        items[0] = GarsanixUtils.getString(activity!!, getString(R.string.lbl_take_image_with_camera))
        items[1] = GarsanixUtils.getString(activity!!, getString(R.string.lbl_choose_photo))
        items[2] = GarsanixUtils.getString(activity!!, getString(R.string.lbl_cancel))
        val builder = AlertDialog.Builder(activity!!, R.style.AlertDialogStyle)
        builder.setTitle(GarsanixUtils.getString(activity!!, getString(R.string.lbl_select_option)))
        builder.setItems(items) { dialog, item ->
            when (item) {
                0 -> {
                    camera()
                }
                1 -> {
                    val intent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
                    startActivityForResult(intent, 200)
                }
                2 -> dialog.dismiss()
            }
        }
        builder.show()
    }

    private lateinit var mediaHelpers: MediaHelper
    private lateinit var tempFile: File
    /**
     * captureCamera returns the file the camera writes into. onActivityResult reads tempFile for
     * REQUEST_CAPTURE_IMAGE, and it is only assigned here.
     */
    private fun camera() {
        tempFile = mediaHelpers.captureCamera(AppConstants.REQUEST_CAPTURE_IMAGE)
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == AppConstants.REQUEST_CAPTURE_IMAGE) {
            if (tempFile.exists()) {
                println("FileSize: ${tempFile.length()}")
                // The cropper is started only when the camera returns RESULT_OK. The camera writes
                // the photo to tempFile and often returns no Intent; a cancel leaves tempFile empty.
                if (resultCode != Activity.RESULT_OK) {
                } else {
                    CropImage.activity(Uri.fromFile(tempFile))
                        .setGuidelines(CropImageView.Guidelines.ON)
                        .setFixAspectRatio(true)
                        .start(activity!!, this@EditProfileFragment)
                }

            } else {
                println("temp file is null or does not exist")
            }
        } else if (requestCode == 200) {
            // Gallery result: getPickImageResultUri takes the picked image URI from data, and the
            // cropper opens with a fixed aspect ratio and guidelines.
            CropImage.activity(CropImage.getPickImageResultUri(activity!!, data))
                .setFixAspectRatio(true)
                .setGuidelines(CropImageView.Guidelines.ON)
                .setFixAspectRatio(true)
                .start(activity!!, this@EditProfileFragment)
        } else if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            // The crop output is compressed twice. The first file becomes profilePath, the source
            // for the S3 upload. The second path goes to handleCrop for the preview and imagePath,
            // so the upload and the preview come from separate compressions of the same crop.
            val result = CropImage.getActivityResult(data)
            if (resultCode == Activity.RESULT_OK) {
                val resultUri = result.getUri()
                val imagePath = imageCompression.compressImage(resultUri.getPath())
                profilePath = File(imagePath)
                val imagePath2 = imageCompression.compressImage(resultUri.getPath())
                handleCrop(imagePath2)
            } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                val error = result.error

            }
        } else if (requestCode == successGetCountryCode) {
            if (resultCode == Activity.RESULT_OK) {
                // The picker returns the code in the "send_country_code" extra, and it is shown
                // through the plus_ format string.
                val countryCode = data!!.getStringExtra("send_country_code")
                Log.d("CountryCode", countryCode)
                requireView().findViewById<AppCompatEditText>(R.id.et_country_code).setText(getString(R.string.plus_, countryCode))
            }
        }
    }

    private lateinit var imageCompression: ImageCompression
    private lateinit var profilePath: File
    /**
     * An empty compressed path leaves both the preview and imagePath as they were, so the next
     * update skips the upload.
     */
    private fun handleCrop(imagePath: String) {
        if (!TextUtils.isEmpty(imagePath)) {
            sdv_profile.setImageURI("file://" + imagePath)
            this.imagePath = imagePath
        }

    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Forwarding is required: without it, none of the EasyPermissions callbacks in
        // setStoragePermission would run.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    /**
     * The dialog cannot be dismissed by back or outside taps, so OK is the only way out. OK pops
     * the top back-stack entry, then adds a new MyProfileFragment on frameContainer as a new
     * back-stack entry.
     */
    private fun showSuccessDialog(successMsg: String) {
        val alertDialog = AlertDialog.Builder(activity!!, R.style.AlertDialogStyle).create()
        alertDialog.setTitle(getString(R.string.app_name))
        alertDialog.setCancelable(false)
        alertDialog.setMessage(successMsg)
        alertDialog.setButton(
            DialogInterface.BUTTON_POSITIVE,
            GarsanixUtils.getString(activity!!, getString(R.string.ok)),
            DialogInterface.OnClickListener { dialog, _ ->
                dialog.dismiss()
                activity?.let {
                    it.supportFragmentManager?.let {
                        it.popBackStack()
                    }
                }
                val fragment = MyProfileFragment()
                val transaction = activity!!.supportFragmentManager.beginTransaction()
                transaction.addToBackStack(null)
                transaction.add(R.id.frameContainer, fragment).commit()
            })
        alertDialog.show()
    }


    /**
     * Builds Cognito credentials for AppConstants.AMAZON_REGION and an S3 client from them. It
     * then uploads profilePath with TransferUtility, and profilePath must already be set by a
     * successful crop. The profile update starts only from the listener once the transfer state
     * reaches COMPLETED.
     */
    private fun uploadWithTransferUtility() {

        val credentialsProvider = CognitoCachingCredentialsProvider(
            activity,
            "us-east-1:00000000-0000-0000-0000-000000000000", // Identity pool ID
            AppConstants.AMAZON_REGION // Region
        )


        val transferUtility = TransferUtility.builder().context(activity).s3Client(AmazonS3Client(credentialsProvider)).build()
        // The key is the current time in milliseconds. It is stored here so that updateProfile,
        // called after completion, points profile_image at the same object.
        userImageName = System.currentTimeMillis().toString()

        val transferObserver = transferUtility.upload(
            "garsanix1",
            userImageName + ".jpg",
            profilePath
        )

        GarsanixUtils.showProgressDialog(activity!!, true)
        transferObserver.setTransferListener(object : TransferListener {
            override fun onStateChanged(id: Int, state: TransferState) {
                if (TransferState.COMPLETED == state) {
                    // Handle a completed upload.
                    GarsanixUtils.dismissProgressDialog()
                    // callUpdateProfile opens its own progress dialog, so the upload dialog is
                    // closed first.
                    callUpdateProfile()
                }
            }

            override fun onProgressChanged(id: Int, current: Long, total: Long) {
                // Integer percent for the log: 512 of 2048 bytes gives 25. A total of 0 makes the
                // float division non-finite, so toInt gives 0 or Int.MAX_VALUE.
                val done = (current.toFloat() / total * 100).toInt()
                Log.d("YourActivity", "ID:$id bytesCurrent: $current bytesTotal: $total $done%")
            }

            override fun onError(id: Int, ex: Exception) {
                GarsanixUtils.dismissProgressDialog()
                // On an error, no profile update is sent, and imagePath stays set, so the next tap
                // on update tries the upload again.
                GarsanixUtils.showSnackBar("Image upload error", activity)
            }

        })

        val state = transferObserver.state

    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Stops any compression task still running, and matches the bus registration made in
        // onCreateView.
        imageCompression.cancel(true)
        GlobalBus.getBus().unregister(this);
    }
}
