/*
 * Shows a paged list of the user's upcoming non-recurring requests, fetched from the server
 * through an RxJava observable and appended to a list that the adapter shares. Paging state is
 * lastId, which each successful response sets and the next call sends back, and loadNextpage,
 * which turns false once a page comes back empty. Loading starts in onViewCreated and continues
 * when the list scrolls near its end. A swipe-to-refresh or a "refresh_upcoming_requests" bus
 * event resets both fields, clears the list and loads again from the start. Tapping a row opens a
 * detail fragment chosen by the request's task status.
 */
package com.garsanix.user.fragments

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.garsanix.user.R
import com.garsanix.user.adapter.UpcomingRequestAdapter
import com.garsanix.user.models.RequestsModel
import com.garsanix.user.models.RequestsObjects
import com.garsanix.user.retrofit.APIServices
import com.garsanix.user.utils.Connectivity
import com.garsanix.user.utils.EndlessRecyclerViewScrollListener
import com.garsanix.user.utils.Events
import com.garsanix.user.utils.GarsanixUtils
import com.garsanix.user.utils.GlobalBus
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.fragment_requests.*
import org.greenrobot.eventbus.Subscribe

class UpcomingRequestsFragment : Fragment() {

    private lateinit var adapter: UpcomingRequestAdapter
    /**
     * The adapter holds this same list instance, so it is only changed in place and each change is
     * followed by notifyDataSetChanged; assigning a new list would leave the adapter showing the
     * old one.
     */
    private var upcomingReqestsArraylist = ArrayList<RequestsObjects>()
    private lateinit var scrollListener: EndlessRecyclerViewScrollListener
    /**
     * Guards scroll loading: after an empty page it stays false until a refresh sets it back to
     * true.
     */
    private var loadNextpage = true
    /**
     * Cursor sent to the server, where 0 asks for the first page.
     */
    private var lastId = 0


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Bus registration here is matched by the unregister in onDestroyView, so events reach
        // message() only while the view exists.
        GlobalBus.getBus().register(this)
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_requests, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        GlobalBus.getBus().unregister(this)
    }

    /** A request changed elsewhere (accepted, started, paid): the list loads again from the start. */
    @Subscribe
    fun message(activityFragmentMessage: Events.FragmentActivityMessage) {
        if (activityFragmentMessage.message == "refresh_upcoming_requests") {
            // The reset order matters: lastId must be 0 before getRequests reads it, and the list
            // must be cleared first because results are appended, not replaced.
            lastId = 0
            loadNextpage = true
            upcomingReqestsArraylist.clear()
            adapter.notifyDataSetChanged()
            getRequests()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val layoutManager = LinearLayoutManager(context)
        rv_service_requests.layoutManager = layoutManager
        rv_service_requests.addItemDecoration(DividerItemDecoration(rv_service_requests.context, DividerItemDecoration.VERTICAL))

        // onLoadMore fires as the user scrolls near the end of the list.
        scrollListener = object : EndlessRecyclerViewScrollListener(layoutManager) {
            override fun onLoadMore(page: Int, totalItemsCount: Int, view: RecyclerView) {
                if (loadNextpage) {
                    getRequests()
                }
            }
        }

        swipe_requests.setColorSchemeResources(R.color.colorPrimaryDark, R.color.colorPrimaryDark,
                R.color.colorPrimaryDark, R.color.colorPrimaryDark)
        /*Setup refresh listener which triggers new data loading*/
        swipe_requests.setOnRefreshListener {
            lastId = 0
            loadNextpage = true
            upcomingReqestsArraylist.clear()
            adapter.notifyDataSetChanged()
            getRequests()
        }

        rv_service_requests.addOnScrollListener(scrollListener)
        // The adapter is set before the first getRequests, because the response handler calls
        // adapter.notifyDataSetChanged.
        adapter = UpcomingRequestAdapter(activity!!, context!!, upcomingReqestsArraylist,
            this@UpcomingRequestsFragment::onClickUpcomingRequest)

        rv_service_requests.adapter = adapter

        getRequests()
    }

    private fun onClickUpcomingRequest(requestObject: RequestsObjects) {
        val fragment: Fragment
        val bundle = Bundle()
        bundle.putInt("cat_id", requestObject.category_id)
        bundle.putInt("cat_id", requestObject.category_id)
        bundle.putInt("provider_id", requestObject.sp_user_id)
        bundle.putString("cat_name", requestObject.category_name)

        // Four statuses (started not accepted, in progress, end accepted, pause) open
        // AfterStartWorkFragment, and any other status opens ProfileDetailsFragment. The match is
        // exact against resource strings, so server status values must equal them.
        if (requestObject.task_status == getString(R.string.started_not_accepted)
                ||requestObject.task_status == getString(R.string.in_progress)
                ||requestObject.task_status == getString(R.string.end_accepted)
                ||requestObject.task_status == getString(R.string.pause)) {

            fragment = AfterStartWorkFragment()
        } else {
            fragment = ProfileDetailsFragment()
        }
        fragment.arguments = bundle
        val fm = activity?.supportFragmentManager
        val fragmentTransaction = fm?.beginTransaction()
        fragmentTransaction?.addToBackStack(null)
        // add keeps this fragment underneath the new one, and the back stack entry lets Back
        // return to it. If activity is null, the safe-call chain does nothing.
        fragmentTransaction?.add(R.id.frameContainer, fragment)?.commit()
    }

    /**
     * getRequests() loads the next page of the user's upcoming requests into the list.
     */
    private fun getRequests() {

        
        // When offline, no request is made and the paging state stays as it was.
        if (Connectivity.isConnected(activity)) {

            GarsanixUtils.showProgressDialog(activity!!, true)
            this@UpcomingRequestsFragment.upcomingRequests()
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(Consumer { response ->

                        response?.let {
                            if (response.status == 200) {
                                GarsanixUtils.dismissProgressDialog()
                                swipe_requests.isRefreshing = false
                                // Worked example: a first page of 10 items with last_id 57 makes
                                // the next scroll send 57. A later page with 0 items sets
                                // loadNextpage to false, so scrolling stops fetching.
                                upcomingReqestsArraylist.addAll(response.data!!.list)
                                adapter.notifyDataSetChanged()
                                lastId = response.data!!.last_id
                                loadNextpage = response.data!!.list.isNotEmpty()

                                // The empty view reflects the whole list rather than this page, so
                                // an empty last page keeps the rows already shown.
                                if (upcomingReqestsArraylist.isEmpty()) {
                                    rel_empty_list.visibility = View.VISIBLE
                                    txt_empty_view.text = GarsanixUtils.getString(activity!!, getString(R.string.no_requests_found))
                                } else {
                                    rel_empty_list.visibility = View.GONE
                                }

                            } else {
                                // On a non-200 status the list, lastId and loadNextpage are left
                                // unchanged, so the next scroll asks for the same page again.
                                GarsanixUtils.dismissProgressDialog()
                                swipe_requests.isRefreshing = false
                                GarsanixUtils.showSnackBar(response.message, activity)
                            }
                        }
                    }, Consumer{ error ->
                        if (isAdded) {
                            GarsanixUtils.dismissProgressDialog()
                            swipe_requests.isRefreshing = false
                            Log.e("API error", error.toString())
                            GarsanixUtils.showSnackBar(GarsanixUtils.getString(activity!!,
                                    getString(R.string.something_went_wrong)), activity)
                        }
                    })

        } else {
            // The empty view is shown only when nothing has been loaded yet, so rows already shown
            // stay visible.
            swipe_requests.isRefreshing = false
            if (upcomingReqestsArraylist.isEmpty()) {
                rel_empty_list.visibility = View.VISIBLE
                txt_empty_view.text = GarsanixUtils.getString(activity!!, getString(R.string.no_requests_found))
            }
            GarsanixUtils.showSnackBar(GarsanixUtils.getString(activity!!, getString(R.string.err_network_response)), activity)
        }

    }

    /**
     * upcomingRequests() requests the upcoming non-recurring requests from the server, starting after lastId.
     */
    private fun upcomingRequests(): Observable<RequestsModel> {
        // lastId is read when this is called, so a reset that sets it to 0 must come before the
        // call.
        return APIServices().getApiInterface().getRequests("upcoming", lastId, "non_recurring")
    }

}
