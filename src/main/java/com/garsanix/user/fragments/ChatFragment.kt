/*
 * Shows a one-to-one chat between the logged-in user and one provider, keyed by the provider id
 * from the fragment arguments. When the view is created, it reads that id, wires the message list
 * and the send buttons, and stores the id in preferences. It then attaches database listeners for
 * the messages, for the end of the first load, and for the provider's profile and online state.
 * Text is sent straight away; an image first goes through a permission request, the camera or
 * gallery, cropping and SendImageActivity, with onActivityResult routing each step by request code
 * 100, 200, the crop code or 4. Each outgoing message first calls the two recent-chat helpers and
 * then, 200 ms later on a timer thread, writes the message node.
 */
package com.garsanix.user.fragments

import android.Manifest
import android.app.Activity
import android.app.NotificationManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.text.InputType
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.imagepipeline.common.ResizeOptions
import com.facebook.imagepipeline.request.ImageRequestBuilder
import com.google.firebase.database.ChildEventListener
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ServerValue
import com.google.firebase.database.ValueEventListener
import com.google.gson.Gson
import com.garsanix.user.GarsanixApplication
import com.garsanix.user.R
import com.garsanix.user.activities.SendImageActivity
import com.garsanix.user.activities.ViewChatImageActivity
import com.garsanix.user.adapter.MessageAdapter
import com.garsanix.user.firebasedb.FirebaseHelper
import com.garsanix.user.firebasedb.firebasemodels.FirebaseMessageModel
import com.garsanix.user.utils.Connectivity
import com.garsanix.user.utils.EasyPermissions
import com.garsanix.user.utils.Events
import com.garsanix.user.utils.GlobalBus
import com.garsanix.user.utils.GarsanixUtils
import com.garsanix.user.utils.MediaHelper
import com.garsanix.user.utils.PermissionDialog
import com.theartofdev.edmodo.cropper.CropImage
import com.theartofdev.edmodo.cropper.CropImageView
import java.io.File
import java.util.ArrayList
import java.util.Timer
import java.util.TimerTask
import kotlinx.android.synthetic.main.fragment_chat.*
import org.greenrobot.eventbus.Subscribe

/**
 * Listeners are kept in fields, so the same objects given to addChildEventListener and
 * addValueEventListener can be passed to removeEventListener in onDestroyView.
 */
class ChatFragment : Fragment() {

    private lateinit var messageAdapter: MessageAdapter
    /**
     * Milliseconds the message node write waits after the recent-chat helpers have been called.
     */
    private val sendMsgDelay = 200L
    /**
     * The same list instance is handed to MessageAdapter, so onChildAdded appends here and then
     * notifies the adapter; assigning a new list would leave the adapter reading the old one.
     */
    private var messageArrayList = ArrayList<FirebaseMessageModel>()
    /**
     * Key of the whole screen: passed to createChatPair for the messages path and to
     * getProviderDetails, used as the notification id to cancel, and set as the receiver of every
     * outgoing message.
     */
    private var providerId = 0
    private var senderId = 0
    /**
     * Read once when the fragment object is built; its id is the sender in every message this
     * screen creates.
     */
    val userDataModel = GarsanixApplication.getLoggedInUser(GarsanixApplication.getPref())
    /**
     * Assigned only by camera(); read when a result with request code 100 comes back.
     */
    private lateinit var tempFile: File
    private lateinit var mediaHelpers: MediaHelper
    private lateinit var permissionDialog: PermissionDialog
    private val requestSentImage = 4//request code for the result of the send image screen
    private var notificationFor = ""
    private var fromNotification: Boolean = false
    private lateinit var sharedPreferences : SharedPreferences
    private var providerName = ""
    private var providerImage = ""

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Paired with the unregister call in onDestroyView, so each created view has exactly one
        // bus registration.
        GlobalBus.bus.register(this)
        return inflater.inflate(R.layout.fragment_chat, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        et_message.imeOptions = EditorInfo.IME_ACTION_DONE
        et_message.setRawInputType(InputType.TYPE_CLASS_TEXT)

        initViews()



        // A notification_type argument marks an open from a notification; both paths end up
        // reading provider_id, and the notification path only passes it through senderId.
        if (arguments?.getString("notification_type") != null) {
            fromNotification = true
            notificationFor = arguments!!.getString("notification_type")
            senderId = arguments!!.getInt("provider_id")
        }

        providerId =
            if (fromNotification) {
                senderId
            } else {
                arguments!!.getInt("provider_id")
            }

        mediaHelpers = MediaHelper(this@ChatFragment)
        rv_chat.layoutManager = LinearLayoutManager(context)
        // The lambda receives the tapped message; only image messages react, while text messages
        // (type 1 in sendTextMessage) do nothing on tap.
        messageAdapter = MessageAdapter(messageArrayList) {
            // open the full image screen for image messages
            if (it.type == 2) //2-image
            {
                val intent = Intent(activity, ViewChatImageActivity::class.java)
                intent.putExtra("image_url", it.imageUrl)
                startActivity(intent)
            }
        }
        rv_chat.adapter = messageAdapter

        // keep the last message visible when the keyboard shrinks the list
        rv_chat.addOnLayoutChangeListener { _, _, _, _, bottom, _, _, _, oldBottom ->
            if (bottom < oldBottom) {
                rv_chat.postDelayed({
                    rv_chat.scrollToPosition(
                        messageAdapter.itemCount - 1
                    )
                }, 100)
            }
        }

        iv_send.setOnClickListener {
            // trim with it <= ' ' drops leading and trailing spaces and control characters, so
            // input made only of spaces and line breaks does nothing.
            if (et_message.text.toString().trim { it <= ' ' }.isNotEmpty()) {
                // Offline, the keyboard is hidden and a snackbar shows, while the typed text stays
                // in the field.
                if (Connectivity.isConnected(activity!!)) //check for internet availability
                {
                    sendTextMessage()
                } else {
                    GarsanixUtils.hideKeyboard(activity!!, iv_send)
                    GarsanixUtils.showSnackBar(
                        GarsanixUtils.getString(
                            activity!!, getString(R.string.err_network_response)
                        ), activity!!
                    )
                }
            }
        }

        iv_send_image.setOnClickListener {
            setStoragePermission()
        }


        // While this view exists, chat_user_id holds the provider whose chat is open;
        // onDestroyView writes 0 back.
        sharedPreferences =activity!!. getSharedPreferences("pref_user", Context.MODE_PRIVATE)
        sharedPreferences.edit().putInt("chat_user_id",providerId).apply()

        // Runs last, after providerId and the adapter are set, because the listeners it attaches
        // use both.
        fetchMessages()
    }

    private fun initViews() {
        et_message.hint =
            GarsanixUtils.getString(activity!!, getString(R.string.enter_your_message_here))
    }

    private fun fetchMessages() {
        // The spinner is shown only when a connection exists; messageChildSINGLEValueEventListener
        // hides it again.
        if (Connectivity.isConnected(activity!!)) {
            pb_messages.visibility = View.VISIBLE
        } else {
            pb_messages.visibility = View.GONE
        }

        //listener for messages; it delivers every message again, so the list starts empty
        messageArrayList.clear()
        // Firebase fires onChildAdded once for each stored message in order, then once for each
        // new one; the single-value read on the same path fires after those initial child events,
        // which marks the end of the first load.
        FirebaseHelper.getMessagesRef(GarsanixUtils.createChatPair(providerId))
            .addChildEventListener(messageChildEventListener)

        //listener to check if we have received ALL the messages
        FirebaseHelper.getMessagesRef(GarsanixUtils.createChatPair(providerId))
            .addListenerForSingleValueEvent(messageChildSINGLEValueEventListener)

        //get provider details
        FirebaseHelper.getProviderDetails(providerId)
            .addListenerForSingleValueEvent(getCustomerDetailsValueEventListner)

        // Unlike the one-time read above, this listener stays attached and fires on every change
        // to the provider record until onDestroyView removes it.
        FirebaseHelper.getProviderDetails(providerId)
            .addValueEventListener(onlineStatusValueEventListner)
    }

    private val onlineStatusValueEventListner = object : ValueEventListener {
        override fun onCancelled(databaseError: DatabaseError) {

        }

        override fun onDataChange(dataSnapshot: DataSnapshot) {
            if (dataSnapshot.exists() && dataSnapshot.value != null) {
                // Database callbacks can arrive after the fragment is detached, when the synthetic
                // view lookups have no view behind them; returning here skips that case.
                if (!isAdded) return

                // An isOnline text of "0" shows the red circle and "1" shows the online image; any
                // other value, including a missing child, leaves the icon as it was.
                if (dataSnapshot.child("isOnline").value.toString() == "0") {
                    iv_chat_online.setImageResource(R.drawable.circle_red)
                } else if (dataSnapshot.child("isOnline").value.toString() == "1") {
                    iv_chat_online.setImageResource(R.drawable.online_user)
                }

                // providerImage is remembered so that the one-time details listener can skip
                // reloading a URL already loaded here.
                providerImage = dataSnapshot.child("imageUrl").value.toString()
                providerName = dataSnapshot.child("name").value.toString()
                toolbar_title.text = providerName


                // Fresco decodes the photo down to about 200 by 200 px, and setOldController lets
                // the view reuse its current controller.
                val imageRequest = ImageRequestBuilder
                    .newBuilderWithSource(Uri.parse(providerImage))
                    .setResizeOptions(ResizeOptions(200, 200))
                    .build()

                val controller = Fresco.newDraweeControllerBuilder()
                    .setOldController(sdv_chat_user.controller)
                    .setImageRequest(imageRequest)
                    .build()

                sdv_chat_user.controller = controller

            }
        }
    }

    private var messageChildSINGLEValueEventListener = object : ValueEventListener {
        override fun onCancelled(databaseError: DatabaseError) {

        }

        // Fires once, after the initial onChildAdded calls on the same path, so hiding the spinner
        // here means the stored messages are already in the list.
        override fun onDataChange(dataSnapshot: DataSnapshot) {
            println("We're done loading messages " + dataSnapshot.childrenCount + " items")
            if (!isAdded) return

            pb_messages.visibility = View.GONE
        }
    }

    /**
     * One-time header fill: it reveals rel_chat_user and sets the title. It loads the photo unless
     * the live listener has already set providerImage to the same URL; if
     * onlineStatusValueEventListner ran first with URL A, this call with URL A loads nothing.
     */
    private val getCustomerDetailsValueEventListner = object : ValueEventListener {
        override fun onCancelled(databaseError: DatabaseError) {
        }

        override fun onDataChange(dataSnapshot: DataSnapshot) {
            if (dataSnapshot.exists() && dataSnapshot.value != null) {
                if (!isAdded) return
                rel_chat_user.visibility = View.VISIBLE

                providerName = dataSnapshot.child("name").value.toString()
                toolbar_title.text = providerName

                val imgUrl = dataSnapshot.child("imageUrl").value.toString()
                if (providerImage != imgUrl) {
                    val imageRequest = ImageRequestBuilder
                        .newBuilderWithSource(Uri.parse(imgUrl))
                        .setResizeOptions(ResizeOptions(200, 200))
                        .build()

                    val controller = Fresco.newDraweeControllerBuilder()
                        .setOldController(sdv_chat_user.controller)
                        .setImageRequest(imageRequest)
                        .build()

                    sdv_chat_user.controller = controller
                }


            }
        }
    }

    // listener for messages added to the chat
    private var messageChildEventListener = object : ChildEventListener {
        // Each call appends one message, refreshes the whole list and scrolls to the newest index;
        // with 3 stored messages it runs 3 times, scrolling to 0, 1 and 2. A snapshot that maps to
        // null is not added, but the reset, scroll and notification cancel still run.
        override fun onChildAdded(dataSnapshot: DataSnapshot, previousChildName: String?) {
            val firebaseMessageModel =
                dataSnapshot.getValue<FirebaseMessageModel>(FirebaseMessageModel::class.java)
            if (firebaseMessageModel != null) {
                messageArrayList.add(firebaseMessageModel)
                messageAdapter.notifyDataSetChanged()
            }
            // Called for every added message, including those this user sent.
            FirebaseHelper.resetUnreadCounterInProvider(providerId)
            rv_chat.scrollToPosition(messageArrayList.size - 1)
            clearNotificationOfThisUser()
        }

        // Edits, removals and moves are only logged; the list keeps each message as it was first
        // received.
        override fun onChildChanged(dataSnapshot: DataSnapshot, s: String?) {
            if (dataSnapshot.exists()) {

                Log.d("childChanged", dataSnapshot.key)
            }
        }

        override fun onChildRemoved(dataSnapshot: DataSnapshot) {

            if (dataSnapshot.exists()) {

                Log.d("childChanged", dataSnapshot.key)
            }
        }

        override fun onChildMoved(dataSnapshot: DataSnapshot, s: String?) {
            if (dataSnapshot.exists()) {

                Log.d("childChanged", dataSnapshot.key)
            }
        }

        override fun onCancelled(databaseError: DatabaseError) {
            Log.d("childChanged", databaseError.details)
        }
    }

    private fun sendTextMessage() {
        // Builds a text message of type 1 with both URL fields empty. ServerValue.TIMESTAMP is a
        // placeholder that the server replaces with its own time in milliseconds when the write
        // lands.
        if (et_message.text.toString().trim { it <= ' ' }.isNotEmpty()) {

            //create new node of data for chat
            val firebaseMessageModel =
                FirebaseMessageModel(
                    false,
                    et_message.text.toString().trim { it <= ' ' },
                    1,
                    userDataModel.id,
                    providerId,
                    "",
                    "",
                    ServerValue.TIMESTAMP
                )

            // Both recent-chat helpers are called right away, while the message node is written
            // 200 ms later on the Timer's own thread; the input field is cleared at once, before
            // that write happens.
            FirebaseHelper.addRecentChatEntryReceiver(firebaseMessageModel, providerId)
            FirebaseHelper.addRecentChatEntryCustomer(firebaseMessageModel, providerId)
            Timer().schedule(object : TimerTask() {
                override fun run() {
                    //add message node to chat
                    FirebaseHelper.addNewMessage(
                        firebaseMessageModel,
                        GarsanixUtils.createChatPair(providerId)
                    )
                }
            }, sendMsgDelay)
            et_message.setText("")
        }
    }


    /**
     * Takes only imageUrl and imageThumbUrl from the model returned by SendImageActivity; type 2,
     * the text "image", both ids and a fresh server timestamp are set here, and the writes follow
     * the same order and delay as sendTextMessage.
     */
    private fun sendImageMessage(messageModel: FirebaseMessageModel) {
        val firebaseMessageModel =
            FirebaseMessageModel(
                false,
                "image",
                2,
                userDataModel.id,
                providerId,
                messageModel.imageUrl,
                messageModel.imageThumbUrl,
                ServerValue.TIMESTAMP
            )

        FirebaseHelper.addRecentChatEntryReceiver(firebaseMessageModel, providerId)
        FirebaseHelper.addRecentChatEntryCustomer(firebaseMessageModel, providerId)
        Timer().schedule(object : TimerTask() {
            override fun run() {
                //add image node to chat
                FirebaseHelper.addNewMessage(
                    firebaseMessageModel,
                    GarsanixUtils.createChatPair(providerId)
                )
            }
        }, sendMsgDelay)
    }

    /**
     * Cancels only a notification posted with id providerId and no tag.
     */
    private fun clearNotificationOfThisUser() {
        (activity!!.getSystemService(
            Context.NOTIFICATION_SERVICE
        ) as NotificationManager).cancel(providerId)
    }

    /**
     * Asks with request code 110 for the storage permission group; the outcome arrives in
     * onRequestPermissionsResult, which forwards to EasyPermissions so that one of these callbacks
     * runs.
     */
    private fun setStoragePermission() {
        EasyPermissions.requestPermissions(
            this,
            object : EasyPermissions.PermissionCallbacks {
                override fun onPermissionsGranted(
                    requestCode: Int,
                    perms: MutableList<String>
                ) {
                    selectImage()
                }

                override fun onPermissionsDenied(
                    requestCode: Int,
                    perms: MutableList<String>
                ) {
                    GarsanixUtils.showSnackBar("Permission denied", activity!!)
                }

                override fun onPermissionsPermanentlyDeclined(requestCode: Int, perms: MutableList<String>) {
                    // permissionDialog is lateinit and assigned only here, so the two dialog
                    // listeners below depend on this path having run first.
                    permissionDialog = PermissionDialog(
                        activity!!,
                        onOkClickListener,
                        onCancelClickListener,
                        GarsanixUtils.getString(
                            activity!!,
                            resources.getString(R.string.msg_permanent_denied_profile_permission_storage)
                        ),
                        resources.getString(R.string.app_name)
                    )
                }
            },
            GarsanixUtils.getString(
                activity!!,
                resources.getString(R.string.msg_allow_storage)
            ),
            110,
            Manifest.permission_group.STORAGE
        )
    }

    internal var onCancelClickListener: DialogInterface.OnClickListener =
        DialogInterface.OnClickListener { _, _ ->
            permissionDialog.dismiss()
        }

    /**
     * Dismisses the dialog, then opens the app details screen through appDetailIntent.
     */
    internal var onOkClickListener: DialogInterface.OnClickListener =
        DialogInterface.OnClickListener { _, _ ->
            permissionDialog.dismiss()
            GarsanixUtils.appDetailIntent(activity!!)
        }

    /**
     * The 100 passed here is the request code that onActivityResult checks before cropping
     * tempFile.
     */
    private fun camera() {
        tempFile =
            mediaHelpers.captureCamera(100)
    }

    private fun selectImage() {
        // The order of the items fixes the indices in the click handler: 0 is the camera, 1 the
        // gallery and 2 cancel.
        val items = arrayOfNulls<CharSequence>(3)
        items[0] = GarsanixUtils.getString(
            activity!!,
            getString(R.string.lbl_take_image_with_camera)
        )
        items[1] = GarsanixUtils.getString(activity!!, getString(R.string.lbl_choose_photo))
        items[2] = GarsanixUtils.getString(activity!!, getString(R.string.lbl_cancel))

        val builder = AlertDialog.Builder(activity!!, R.style.AlertDialogStyle)
        builder.setTitle(GarsanixUtils.getString(activity!!, getString(R.string.lbl_select_option)))

        builder.setItems(items, DialogInterface.OnClickListener { dialog, item ->
            when (item) {
                0 -> {
                    camera()
                }
                1 -> {
                    val intent = Intent(
                        Intent.ACTION_PICK,
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                    )
                    // The gallery result comes back under request code 200.
                    startActivityForResult(intent, 200)
                }
                2 -> dialog.dismiss()
            }
        })
        builder.show()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Every branch needs RESULT_OK, so a cancelled camera, gallery, crop or send screen does
        // nothing. Codes 100 and 200 open the crop screen, the crop result opens SendImageActivity
        // with code 4, and code 4 sends the image message.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 100) {
                // tempFile is lateinit and set only by camera(); a code-100 result without it (the
                // screen was recreated while the camera was open) is passed over.
                if (::tempFile.isInitialized && tempFile.exists()) {
                    CropImage.activity(Uri.fromFile(tempFile))
                        .setGuidelines(CropImageView.Guidelines.ON)
                        .setFixAspectRatio(false)
                        .start(activity!!,this)
                } else {
                    println("temp file is null or does not exist")
                }
            } else if (requestCode == 200) {
                // getPickImageResultUri turns the gallery result Intent into the Uri handed to the
                // crop screen.
                CropImage.activity(CropImage.getPickImageResultUri(activity!!, data))
                    .setFixAspectRatio(true)
                    .setGuidelines(CropImageView.Guidelines.ON)
                    .setFixAspectRatio(false)
                    .start(activity!!,this)
            } else if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
                val result = CropImage.getActivityResult(data)
                if (resultCode == Activity.RESULT_OK) {
                    val resultUri = result.uri
                    if (resultUri.path != null && resultUri.path!!.isNotEmpty()) {

                        // The cropped file path goes to SendImageActivity together with a type-2
                        // draft whose URLs are empty, serialized as JSON under
                        // firebase_message_model.
                        val imageString: String = resultUri.path!!
                        val msg = getString(R.string.Image)
                        val firebaseMessageModel =
                            FirebaseMessageModel(
                                false,
                                msg,
                                2,
                                userDataModel.id,
                                providerId,
                                "",
                                "",
                                ServerValue.TIMESTAMP
                            )
                        startActivityForResult(
                            Intent(
                                activity!!,
                                SendImageActivity::class.java
                            )
                            .putExtra("image_path", imageString)
                            .putExtra(
                                "firebase_message_model",
                                Gson().toJson(firebaseMessageModel)
                            ),
                            requestSentImage
                        )
                    }
                } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                    val error = result.error
                }
            }
            else if (requestCode == requestSentImage) {
                // The returned JSON is parsed back into a model, of which sendImageMessage uses
                // only the two URLs; without that extra, nothing is sent.
                if (data!!.extras!!.getString("firebase_message_model") != null) {
                    val gson = Gson()
                    val msgModel: FirebaseMessageModel = gson.fromJson(
                        data.extras!!.getString("firebase_message_model"),
                        FirebaseMessageModel::class.java
                    )
                    // Offline, the image is not sent and the same network snackbar as for text
                    // appears.
                    if (Connectivity.isConnected(activity!!)) {
                        sendImageMessage(msgModel)
                    } else {
                        GarsanixUtils.hideKeyboard(activity!!, iv_send)
                        GarsanixUtils.showSnackBar(
                            GarsanixUtils.getString(
                                activity!!,
                                getString(R.string.err_network_response)
                            ), activity!!
                        )
                    }
                }
            }
        }
    }

    /**
     * Only the two persistent listeners need removing, since the single-value ones detach after
     * firing once. chat_user_id goes back to 0 and the bus registration made in onCreateView ends.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        FirebaseHelper.getMessagesRef(GarsanixUtils.createChatPair(providerId))
            .removeEventListener(messageChildEventListener)
        FirebaseHelper.getProviderDetails(providerId)
            .removeEventListener(onlineStatusValueEventListner)
        sharedPreferences =activity!!. getSharedPreferences("pref_user", Context.MODE_PRIVATE)
        sharedPreferences.edit().putInt("chat_user_id",0).apply()
        GlobalBus.bus.unregister(this)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<String>, grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Forwarding here is what lets the callbacks given in setStoragePermission run.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    /**
     * Receives Events.FragmentActivityMessage from the bus; only the refresh_language text is
     * handled, and it reapplies the input hint through initViews.
     */
    @Subscribe
    fun message(activityFragmentMessage: Events.FragmentActivityMessage) {
        if (activityFragmentMessage.message == getString(R.string.refresh_language)) {
            initViews()
        }
    }
}
