/*
 * Routes a tapped notification to the right screen, using the splash layout while it works.
 * onCreate copies the extras for the given notification_type into fields. Chat notifications go
 * straight to login or home. Every other type first calls the read-notification API on an IO
 * thread. On a 200 status the callback lowers the stored unread count, opens HomeActivity with all
 * saved fields and finishes. The fields bridge onCreate and that later callback, so they must be
 * set before markNotificationAsRead runs.
 */
package com.garsanix.user.activities

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.util.Log
import android.view.Window
import android.view.WindowManager

import androidx.appcompat.app.AppCompatActivity

import com.garsanix.user.GarsanixApplication
import com.garsanix.user.R
import com.garsanix.user.models.CommonModel
import com.garsanix.user.models.SignUpModelData
import com.garsanix.user.retrofit.APIServices
import com.garsanix.user.utils.Connectivity
import com.garsanix.user.utils.GarsanixUtils

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class ReadNotificationActivity : AppCompatActivity() {
    /**
     * Opened in onCreate before any branch runs; the success callback saves the updated user
     * through it.
     */
    private lateinit var sharedPreferences: SharedPreferences
    /**
     * Every field defaults to an empty string, so whatever a branch does not read is forwarded as
     * "". For example, support_reply leaves categoryId, spUserId and recurringType empty.
     */
    private var notificationId: String = ""
    private var notificationType: String = ""
    private var categoryId: String = ""
    private var contactId: String = ""
    private var spUserId: String = ""
    private var recurringType: String = ""
    private var senderId: String = ""

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        sharedPreferences = getSharedPreferences("pref_user", Context.MODE_PRIVATE)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        this.window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)
        setContentView(R.layout.activity_splash)

        // Without a notification_type extra nothing is started and the activity is not finished.
        if (intent.getStringExtra("notification_type") != null) {
            /* Chat notification type */
            if (intent.getStringExtra("notification_type") == "chat") {
                // The chat branch reads only the type and sender, so no read API call is made for
                // chats.
                this.notificationType = intent.getStringExtra("notification_type")!!
                this.senderId = intent.getStringExtra("senderId")!!
                chatNotification()
            } else if (intent.getStringExtra("notification_type") == "support_reply") {// Support reply notification type
                this.notificationId = intent.getStringExtra("notification_id")!!
                this.notificationType = intent.getStringExtra("notification_type")!!
                this.contactId = intent.getStringExtra("contact_id")!!
                markNotificationAsRead()
            } else {
                // Any type other than chat or support_reply lands here, and all five extras must
                // be present, because !! throws NullPointerException on a missing one.
                this.notificationId = intent.getStringExtra("notification_id")!!
                this.notificationType = intent.getStringExtra("notification_type")!!
                this.categoryId = intent.getStringExtra("category_id")!!
                this.spUserId = intent.getStringExtra("sp_user_id")!!
                this.recurringType = intent.getStringExtra("recurring_type")!!
                markNotificationAsRead()
            }
        }
    }

    /**
     * A logged-off user goes to login, and anyone else goes home. The sender id is passed as
     * "senderId" to login but as "provider_id" to home, and finish removes this screen from the
     * back stack.
     */
    private fun chatNotification() {
        if (GarsanixApplication.isLogoff) {
            startActivity(Intent(this, LoginActivity::class.java).putExtra("notification_type", notificationType).putExtra("senderId", senderId))
            finish()
        } else {
            startActivity(Intent(this, HomeActivity::class.java).putExtra("notification_type", notificationType).putExtra("provider_id", senderId))
            finish()
        }
    }

    /** Mark notification as read API call */
    private fun markNotificationAsRead() {
        val context = this@ReadNotificationActivity
        // When offline only a snackbar is shown, with no API call and no navigation.
        if (Connectivity.isConnected(context)) {
            GarsanixUtils.showProgressDialog(context, true)
            // The request runs on the IO scheduler and the callbacks run on the main thread, since
            // they touch dialogs, snackbars and activities.
            readNotfication().subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    { commonModel: CommonModel? ->
                        commonModel?.let {
                            // Any status other than 200 shows the server's message and keeps the
                            // user on this screen.
                            if (it.status == 200) {
                                GarsanixUtils.dismissProgressDialog()

                                val userModel: SignUpModelData = GarsanixApplication.getLoggedInUser(GarsanixApplication.pref)
                                // The count never goes below zero when saved: 3 becomes 2, while 0
                                // or a negative value is stored as 0.
                                if (userModel.unread_notification_cnt > 0) {
                                    userModel.unread_notification_cnt = userModel.unread_notification_cnt - 1
                                    GarsanixApplication.loginUser(userModel, sharedPreferences, true)
                                } else {
                                    userModel.unread_notification_cnt = 0
                                    GarsanixApplication.loginUser(userModel, sharedPreferences, true)
                                }

                                // HomeActivity always receives all six extras, including empty
                                // ones, whichever branch filled the fields.
                                startActivity(Intent(this@ReadNotificationActivity, HomeActivity::class.java)
                                    .putExtra("notification_id", notificationId)
                                    .putExtra("notification_type", notificationType)
                                    .putExtra("category_id", categoryId)
                                    .putExtra("sp_user_id", spUserId)
                                    .putExtra("recurring_type", recurringType)
                                    .putExtra("contact_id", contactId)
                                )
                                finish()
                            } else {
                                GarsanixUtils.dismissProgressDialog()
                                GarsanixUtils.showSnackBar(it.message, this@ReadNotificationActivity)
                            }
                        }
                    }
                ) { e: Throwable ->
                    GarsanixUtils.dismissProgressDialog()
                    // A failed request or error response lands here and shows a generic message
                    // instead of navigating.
                    Log.e("error", e.toString() + "")
                    GarsanixUtils.showSnackBar(
                        GarsanixUtils.getString(
                            this@ReadNotificationActivity,
                            getString(R.string.something_went_wrong)
                        ), this@ReadNotificationActivity
                    )
                }
        } else {
            GarsanixUtils.showSnackBar(
                GarsanixUtils.getString(this@ReadNotificationActivity, getString(R.string.err_network_response)),
                this@ReadNotificationActivity
            )
        }
    }

    /** Notification read API */
    private fun readNotfication(): Observable<CommonModel> {
        // The call is built with the current notificationId and is performed when
        // markNotificationAsRead subscribes to it.
        return APIServices().getApiInterface().readNotification(notificationId)
    }
}
