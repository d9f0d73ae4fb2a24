/*
 * Shows the signed-in user's notifications in a paged, pull-to-refresh list and opens a matching
 * screen when one is tapped. onViewCreated wires the RecyclerView, an endless-scroll listener and
 * a swipe refresh to getNotifications, which requests the page after lastId on the io scheduler,
 * appends it to notificationDataList on the main thread and zeroes the stored unread count.
 * Tapping an unread item first calls the read endpoint through doReadNotification, which clears
 * the matching system notification and lowers the stored count before handing off to
 * openRespectiveScreen; read items go there directly. openRespectiveScreen marks the row read and,
 * by notification_for, adds a detail, profile or thread fragment onto frameContainer with a
 * back-stack entry. Both success paths post a FragmentActivityMessage on GlobalBus, and the
 * fragment listens on the same bus to relabel its toolbar.
 */
package com.garsanix.user.fragments

import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout

import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.garsanix.user.GarsanixApplication
import com.garsanix.user.R
import com.garsanix.user.adapter.NotificationAdapter
import com.garsanix.user.models.CommonModel
import com.garsanix.user.models.NotificationModel
import com.garsanix.user.models.NotificationModelExtraParams
import com.garsanix.user.models.NotificationModelItem
import com.garsanix.user.retrofit.APIServices
import com.garsanix.user.utils.Connectivity
import com.garsanix.user.utils.EndlessRecyclerViewScrollListener
import com.garsanix.user.utils.Events
import com.garsanix.user.utils.GlobalBus
import com.garsanix.user.utils.GarsanixUtils

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import org.greenrobot.eventbus.Subscribe

class NotificationFragment : Fragment() {
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Registration is paired with the unregister in onDestroyView, so this fragment keeps
        // receiving bus messages such as the language refresh while its view exists.
        GlobalBus.getBus().register(this)
        return inflater.inflate(R.layout.fragment_notifications, container, false)
    }

    /**
     * Paging cursor: it starts at 0, is sent with each list request and is replaced by the
     * response's last_id; a swipe refresh puts it back to 0 so the list reloads from the first
     * page.
     */
    private var lastId = 0
    /**
     * Gate read by the scroll listener; it turns false when a page comes back with no items, so
     * scrolling past the end stops issuing requests until a refresh sets it true again.
     */
    private var loadNextpage = true
    private lateinit var scrollListener: EndlessRecyclerViewScrollListener
    private lateinit var adapter: NotificationAdapter
    /**
     * This same list instance is handed to the adapter, so it is only cleared or appended to in
     * place; assigning a new list would leave the adapter showing the old rows.
     */
    private var notificationDataList: ArrayList<NotificationModelItem> = java.util.ArrayList()
    /**
     * Opened in onViewCreated and passed to loginUser each time the stored unread count changes.
     */
    private lateinit var sharedPreferences: SharedPreferences

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The title goes through GarsanixUtils.getString with the resource text as input, the same
        // call the language-refresh handler repeats, so both paths produce the same label.
        requireView().findViewById<AppCompatTextView>(R.id.toolbar_title).text = GarsanixUtils.getString(activity!!, getString(R.string.notification))
        sharedPreferences = activity!!.getSharedPreferences("pref_user", Context.MODE_PRIVATE)
        val layoutManager = LinearLayoutManager(context)
        requireView().findViewById<RecyclerView>(R.id.rv_notification).layoutManager = layoutManager
        val dividerItemDecoration = DividerItemDecoration(
            requireView().findViewById<RecyclerView>(R.id.rv_notification).context,
            layoutManager.orientation
        )
        requireView().findViewById<RecyclerView>(R.id.rv_notification)
            .addItemDecoration(dividerItemDecoration)
        // Loads more only while loadNextpage is true; page and totalItemsCount are ignored because
        // the request position comes from lastId.
        scrollListener = object : EndlessRecyclerViewScrollListener(layoutManager) {
            override fun onLoadMore(page: Int, totalItemsCount: Int, view: RecyclerView) {
                if (loadNextpage)
                    getNotifications()
            }

        }
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_notifications).setColorSchemeResources(
            R.color.colorPrimaryDark,
            R.color.colorPrimaryDark,
            R.color.colorPrimaryDark,
            R.color.colorPrimaryDark
        )
        // Refresh resets the cursor and the gate, empties the shared list and tells the adapter
        // before refetching, so the new first page is not appended after the old rows.
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_notifications)
            .setOnRefreshListener(SwipeRefreshLayout.OnRefreshListener {
                lastId = 0
                loadNextpage = true
                notificationDataList.clear()
                adapter.notifyDataSetChanged()
                getNotifications()
            })
        // The adapter shows the same list the fetches fill; its click callback gets the tapped
        // item and its position, and that position is later used to index notificationDataList
        // directly.
        adapter = NotificationAdapter(
            activity!!,
            notificationDataList
        ) { item, position ->
            //When user clicks on the notification, the particular notification will be updated to read status through API call and it will be navigated to corresponding page based on the data sent from backend
            if (item.read == getString(R.string.unread))
                doReadNotification(item.id, item.extra_params, item.sp_user_id, position)
            else
                openRespectiveScreen(item.extra_params, item.sp_user_id, position)
        }
        requireView().findViewById<RecyclerView>(R.id.rv_notification).adapter = adapter
        requireView().findViewById<RecyclerView>(R.id.rv_notification)
            .addOnScrollListener(scrollListener)
        // First page load, sent with lastId still at 0.
        getNotifications()
    }

    //API call for getting List of User notifications
    private fun getNotifications() {
        // The progress dialog is shown before subscribing and dismissed in the status branches and
        // in the error handler.
        if (Connectivity.isConnected(activity)) {
            GarsanixUtils.showProgressDialog(activity!!, true)
            notifications()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ commonModel ->
                    if (!isAdded) return@subscribe
                    // The isAdded check above drops results that arrive after the fragment is
                    // detached, since requireView and getString would throw at that point.
                    if (commonModel != null) {
                        if (commonModel.status == 200) {
                            GarsanixUtils.dismissProgressDialog()
                            requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_notifications).isRefreshing =
                                false
                            // Example: a first call with lastId 0 returns 10 items and last_id 20;
                            // they are appended, lastId becomes 20, the next scroll fetch sends
                            // 20, and a later reply with an empty list sets loadNextpage to false.
                            notificationDataList.addAll(commonModel.data.list)
                            adapter.notifyDataSetChanged()
                            lastId = commonModel.data.last_id
                            loadNextpage = commonModel.data.list.isNotEmpty()
                            // The empty view depends on the whole accumulated list, not on this
                            // page, so an empty later page keeps earlier rows visible.
                            if (notificationDataList.isEmpty())
                                requireView().findViewById<RelativeLayout>(R.id.rel_empty_list).visibility =
                                    View.VISIBLE
                            else
                                requireView().findViewById<RelativeLayout>(R.id.rel_empty_list).visibility =
                                    View.GONE
                            // Loading the list counts as having seen everything: the stored user's
                            // unread_notification_cnt is set to 0 and saved, then the posted
                            // message tells other bus subscribers that the read state changed.
                            val user = GarsanixApplication.getLoggedInUser(GarsanixApplication.getPref())
                            user.unread_notification_cnt = 0
                            GarsanixApplication.loginUser(user, sharedPreferences, true)
                            val activityFragmentMessage =
                                Events.FragmentActivityMessage(getString(R.string.success_read_msg))
                            GlobalBus.getBus().post(activityFragmentMessage)
                        } else {
                            GarsanixUtils.dismissProgressDialog()
                            requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_notifications).isRefreshing =
                                false
                            GarsanixUtils.showSnackBar(commonModel.message, activity)
                        }
                    }
                }) { throwable ->
                    GarsanixUtils.dismissProgressDialog()
                    // Unlike the success handler, the dialog is dismissed before the detach check,
                    // so it closes even when the fragment is gone.
                    if (!isAdded) return@subscribe
                    requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_notifications).isRefreshing =
                        false
                    Log.e("API error", throwable.toString())
                    GarsanixUtils.showSnackBar(
                        GarsanixUtils.getString(activity!!, getString(R.string.something_went_wrong)),
                        activity
                    )
                }
        } else {
            // Without a connection, no request is made; the refresh spinner is stopped and an
            // empty list shows its empty view.
            requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_notifications).isRefreshing = false
            if (notificationDataList.isEmpty())
                requireView().findViewById<RelativeLayout>(R.id.rel_empty_list).visibility = View.VISIBLE
            GarsanixUtils.showSnackBar(
                GarsanixUtils.getString(activity!!, getString(R.string.err_network_response)),
                activity
            )
        }
    }

    //Retrofit call for getting List of User notifications
    private fun notifications(): Observable<NotificationModel> {
        // A new APIServices is built per call, and lastId is read when the request is created, so
        // a refresh must reset lastId before calling getNotifications.
        val interfaceAPI = APIServices()
        return interfaceAPI.apiInterface.getnotificationlistforuser(lastId)
    }

    //This method will update the particular notification to read status through API call and it will be navigated to corresponding page based on the data sent from backend
    private fun doReadNotification(
        notificationId: Int,
        notification_extra_params: NotificationModelExtraParams,
        sp_user_id:Int,
        pos: Int
    ) {
        // Marking as read needs the network; offline, a tap shows only a snackbar, opens nothing
        // and leaves the row unread.
        if (Connectivity.isConnected(activity)) {
            GarsanixUtils.showProgressDialog(activity!!, true)
            readNotfication(notificationId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ commonModel ->
                    if (!isAdded) return@subscribe
                    if (commonModel != null) {
                        if (commonModel.status == 200) {
                            // Which shown system notification to clear depends on
                            // notification_for: touch_back uses the provider id, promotion and
                            // support_reply clear nothing, and every other type uses request_id,
                            // which must be numeric text because toInt() throws otherwise.
                            if (notification_extra_params.notification_for == getString(R.string.touch_back)){
                                GarsanixUtils.removeNotification(activity!!, sp_user_id)
                            }else if (notification_extra_params.notification_for == getString(R.string.promotion)){
                                //No notification is removed for promotion notifications
                            }else if (notification_extra_params.notification_for == "support_reply"){
                                //No notification is removed for support reply notifications
                            }else{
                                //Remove the shown notification for this request
                                GarsanixUtils.removeNotification(
                                    activity!!,
                                    notification_extra_params.request_id.toInt()
                                )
                            }
                            GarsanixUtils.dismissProgressDialog()
                            val user = GarsanixApplication.getLoggedInUser(GarsanixApplication.getPref())
                            // The guard keeps the stored count from going below zero; for example
                            // 3 becomes 2 and is saved, while 0 is left as it is and nothing is
                            // saved.
                            if (user.unread_notification_cnt > 0) {
                                user.unread_notification_cnt = user.unread_notification_cnt - 1
                                GarsanixApplication.loginUser(user, sharedPreferences, true)
                            }

                            val activityFragmentMessage =
                                Events.FragmentActivityMessage(getString(R.string.success_read_msg))
                            // Posted after the count is saved, so a subscriber that reloads the
                            // stored user sees the lowered value.
                            GlobalBus.getBus().post(activityFragmentMessage)

                            // Navigation happens only after the server confirms with 200; any
                            // other status or an error leaves the item unread and stays on this
                            // list.
                            openRespectiveScreen(notification_extra_params,sp_user_id,pos)
                        } else {
                            GarsanixUtils.dismissProgressDialog()
                            GarsanixUtils.showSnackBar(commonModel.message, activity)
                        }
                    }
                }) { throwable ->
                    if (!isAdded) return@subscribe
                    GarsanixUtils.dismissProgressDialog()
                    Log.e("error", throwable.toString())
                    GarsanixUtils.showSnackBar(
                        GarsanixUtils.getString(activity!!, getString(R.string.something_went_wrong)),
                        activity
                    )
                }
        } else {
            GarsanixUtils.showSnackBar(
                GarsanixUtils.getString(activity!!, getString(R.string.err_network_response)),
                activity
            )
        }
    }

    //This method will open the respective screen based on the extra params sent from backend
    private fun openRespectiveScreen(
        notification_extra_params: NotificationModelExtraParams,sp_user_id:Int,pos: Int
    ){
        // Updates the row locally so it shows as read without a refetch; pos must still index the
        // tapped item, which holds while the list is unchanged between the tap and this call.
        if (notificationDataList[pos].read==getString(R.string.unread)) {
            notificationDataList[pos].read = getString(R.string.read)
            adapter.notifyItemChanged(pos)
        }
        // Branches match localized string resources, except the literal "support_reply";
        // service_resume, service_started and service_pause all open the same detail screen, and a
        // notification_for matching no branch only gets the read update above.
        when (notification_extra_params.notification_for) {
            getString(R.string.service_resume) -> {
                openProviderProfile(notification_extra_params,sp_user_id, notification_extra_params.request_id)
            }
            getString(R.string.service_completion) -> {
                openServiceCompletionFragment(
                    notification_extra_params,
                    sp_user_id,
                    notification_extra_params.request_id,
                    notification_extra_params.recurring_type
                )
            }
            getString(R.string.service_started) -> {
                openProviderProfile(notification_extra_params,sp_user_id, notification_extra_params.request_id)
            }
            getString(R.string.service_pause) -> {
                openProviderProfile(notification_extra_params,sp_user_id, notification_extra_params.request_id)
            }
            getString(R.string.service_start) -> {
                openProviderProfileForTouch(notification_extra_params, sp_user_id)
            }
            getString(R.string.request_accepted) -> {
                openSPProfile(notification_extra_params, sp_user_id)
            }
            getString(R.string.touch_back) -> {
                openProviderProfileForTouch(notification_extra_params, sp_user_id)
            }
            "support_reply" -> {
                // A thread opens only for a non-null contact_id other than "0". It is added over
                // the list and goes on the back stack, so Back returns to this list.
                if (notification_extra_params.contact_id!=null&&notification_extra_params.contact_id!="0") {
                    val args = Bundle()
                    args.putString("thread_id", notification_extra_params.contact_id)
                    val fragment = ThreadMessagesFragment()
                    fragment.arguments = args
                    activity?.supportFragmentManager?.beginTransaction()?.also { navTransaction ->
                        navTransaction.addToBackStack(null)
                        navTransaction.add(R.id.frameContainer, fragment)?.commit()
                    }
                }
            }
        }
    }

    private fun openProviderProfile(
        notification_extra_params: NotificationModelExtraParams,
        sp_user_id: Int,
        requestId: String
    ){

        val args = Bundle()
        // category_id and requestId are parsed with toInt(), so non-numeric text throws
        // NumberFormatException before any screen opens.
        args.putInt("cat_id", notification_extra_params.category_id.toInt())
        args.putInt("provider_id", sp_user_id)
        args.putInt("request_id", requestId.toInt())
        val fragment = NotificationDetailsFragment()
        fragment.arguments = args
        // add rather than replace keeps this fragment's view alive underneath, so Back returns to
        // the loaded list without a new fetch.
        activity?.supportFragmentManager?.beginTransaction()?.also { navTransaction ->
            navTransaction.addToBackStack(null)
            navTransaction.add(R.id.frameContainer, fragment)?.commit()
        }
    }

    private fun openServiceCompletionFragment(
        notification_extra_params: NotificationModelExtraParams,
        sp_user_id: Int,
        requestId: String,
        recurringType:String
    ){
        val args = Bundle()
        args.putInt("cat_id", notification_extra_params.category_id.toInt())
        args.putInt("provider_id", sp_user_id)
        args.putInt("request_id", requestId.toInt())
        // Same arguments as openProviderProfile plus the recurring type, but the target is
        // CompletedServiceDetailFragment.
        args.putString("recurring", recurringType)
        val fragment = CompletedServiceDetailFragment()
        fragment.arguments = args
        activity?.supportFragmentManager?.beginTransaction()?.also { navTransaction ->
            navTransaction.addToBackStack(null)
            navTransaction.add(R.id.frameContainer, fragment)?.commit()
        }
    }

    /**
     * No request id is passed here; this profile screen is used for service_start and touch_back
     * notifications.
     */
    private fun openProviderProfileForTouch(
        notification_extra_params: NotificationModelExtraParams,
        sp_user_id: Int
    ){
        val args = Bundle()
        args.putInt("cat_id", notification_extra_params.category_id.toInt())
        args.putInt("provider_id", sp_user_id)
        val fragment = ProfileDetailsFragment()
        fragment.arguments = args
        activity?.supportFragmentManager?.beginTransaction()?.also { navTransaction ->
            navTransaction.addToBackStack(null)
            navTransaction.add(R.id.frameContainer, fragment)?.commit()
        }
    }

    /**
     * Builds the same ProfileDetailsFragment arguments as openProviderProfileForTouch; this one is
     * reached for request_accepted.
     */
    private fun openSPProfile(
        notification_extra_params: NotificationModelExtraParams,
        sp_user_id: Int
    ){
        val args = Bundle()
        args.putInt("cat_id", notification_extra_params.category_id.toInt())
        args.putInt("provider_id", sp_user_id)
        val fragment = ProfileDetailsFragment()
        fragment.arguments = args
        activity?.supportFragmentManager?.beginTransaction()?.also { navTransaction ->
            navTransaction.addToBackStack(null)
            navTransaction.add(R.id.frameContainer, fragment)?.commit()
        }
    }

    //Retrofit call for Updating the status to read
    private fun readNotfication(id: Int): Observable<CommonModel> {
        // The id is sent in its decimal string form, so 42 is sent as "42".
        val interfaceAPI = APIServices()
        return interfaceAPI.apiInterface.readNotification(id.toString())
    }

    /**
     * Called by the bus for every FragmentActivityMessage while registered, including the
     * read-success messages this fragment posts itself; only the refresh_language message changes
     * anything.
     */
    @Subscribe
    fun message(activityFragmentMessage: Events.FragmentActivityMessage){
        if(activityFragmentMessage.message == getString(R.string.refresh_language)) {
            requireView().findViewById<AppCompatTextView>(R.id.toolbar_title).text = GarsanixUtils.getString(activity!!, getString(R.string.notification))
        }
    }

    /**
     * Unregistering here rather than in onDestroy stops bus calls to message once the view is
     * gone, where requireView would throw.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        GlobalBus.getBus().unregister(this)
    }
}
