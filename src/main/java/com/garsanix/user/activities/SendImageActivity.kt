/*
 * Lets the user preview a chat photo and send it. onCreate reads the image path and the message
 * JSON from the intent. The send button checks connectivity and then calls uploadImage. That
 * method makes the thumbnail on the calling thread, uploads both files on the io scheduler, and
 * returns to the main thread to fill in the urls and finish. The two S3 keys and the two urls all
 * come from one millisecond-time name, and s3Url uses the same bucket as putObject, so each url
 * points at the object just stored.
 */
package com.garsanix.user.activities

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import com.amazonaws.regions.Region
import com.amazonaws.services.s3.AmazonS3Client
import com.garsanix.user.R
import com.garsanix.user.StartAWSCredentials
import com.garsanix.user.firebasedb.firebasemodels.FirebaseMessageModel
import com.garsanix.user.utils.AppConstants
import com.garsanix.user.utils.Connectivity
import com.garsanix.user.utils.GarsanixUtils
import com.garsanix.user.utils.ImageCompression
import com.google.gson.Gson
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.activity_send_image.*
import java.io.File

/**
 * Shows the chat photo from the "image_path" extra; Send uploads it and a smaller copy as its
 * thumbnail to S3 and returns RESULT_OK with the "firebase_message_model" extra's imageUrl and
 * imageThumbUrl filled in. A failed upload shows a snackbar and keeps the screen open.
 */
class SendImageActivity : AppCompatActivity() {

    /**
     * Both putObject calls and s3Url read this value, so the upload location and the returned urls
     * always match.
     */
    private val bucket = "garsanix1"
    private var imagePath = ""
    private lateinit var messageModel: FirebaseMessageModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_send_image)
        imagePath = intent.getStringExtra("image_path") ?: ""
        // The extra must hold valid JSON for FirebaseMessageModel. The model goes back to the
        // caller with only imageUrl and imageThumbUrl changed.
        messageModel = Gson().fromJson(
            intent.getStringExtra("firebase_message_model"),
            FirebaseMessageModel::class.java
        )
        sdv_send_image.setImageURI(Uri.fromFile(File(imagePath)))
        btn_send_image.setOnClickListener {
            if (Connectivity.isConnected(this)) {
                uploadImage()
            } else {
                GarsanixUtils.showSnackBar(
                    GarsanixUtils.getString(this, getString(R.string.err_network_response)), this
                )
            }
        }
    }

    private fun uploadImage() {
        // ImageCompression runs here on the main thread before the progress dialog appears. Its
        // returned path is the thumbnail that gets uploaded.
        val thumbPath = ImageCompression(this).compressImage(imagePath)
        // A name of "1234" gives the keys "1234.jpg" and "1234_thumb.jpg".
        val name = System.currentTimeMillis().toString()
        GarsanixUtils.showProgressDialog(this, true)
        Observable.fromCallable {
            val s3Client = AmazonS3Client(
                StartAWSCredentials.getAWSCredentials(),
                Region.getRegion(AppConstants.AMAZON_REGION)
            )
            // The two puts run one after the other on the io thread. If either one throws, control
            // goes to the error handler below.
            s3Client.putObject(bucket, "$name.jpg", File(imagePath))
            s3Client.putObject(bucket, name + "_thumb.jpg", File(thumbPath))
            name
        }.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                GarsanixUtils.dismissProgressDialog()
                // `it` is the name the callable returned, so the url keys match the uploaded keys.
                messageModel.imageUrl = s3Url("$it.jpg")
                messageModel.imageThumbUrl = s3Url(it + "_thumb.jpg")
                setResult(
                    Activity.RESULT_OK,
                    Intent().putExtra("firebase_message_model", Gson().toJson(messageModel))
                )
                // finish() hands the RESULT_OK intent back to the caller.
                finish()
            }) { throwable ->
                GarsanixUtils.dismissProgressDialog()
                Log.e("Image upload error", throwable.toString())
                GarsanixUtils.showSnackBar(
                    GarsanixUtils.getString(this, getString(R.string.something_went_wrong)), this
                )
            }
    }

    /** The public url of an object in the bucket, built as EditProfileFragment builds it. */
    private fun s3Url(key: String): String =
        "https://s3." + AppConstants.AMAZON_REGION.getName() + ".amazonaws.com/" + bucket + "/" + key
}
