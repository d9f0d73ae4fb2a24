/*
 * Shows the user's upcoming recurring requests as a list that grows page by page from the API.
 * onViewCreated sets up the RecyclerView, the endless-scroll listener, pull-to-refresh and the
 * adapter, then loads the first page. getRequests fetches on the io scheduler and appends results
 * on the main thread. The fields lastId, loadNextpage and recurringRequestList carry the paging
 * state between calls. Pull-to-refresh and the bus message both reset that state to start again
 * from the first page.
 */
package com.garsanix.user.fragments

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
import com.garsanix.user.R
import com.garsanix.user.adapter.RecurringRequestAdapter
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
import org.greenrobot.eventbus.Subscribe

class RecurringRequestsFragment : Fragment() {

    /**
     * lateinit and assigned only in onViewCreated, so the refresh and bus paths that call
     * notifyDataSetChanged depend on onViewCreated having already run.
     */
    private lateinit var recurringReqAdapter: RecurringRequestAdapter
    /**
     * Paging cursor sent to the API. 0 asks for the first page, and each successful response
     * replaces it with data.last_id.
     */
    private var lastId: Int = 0
    private lateinit var scrollListener: EndlessRecyclerViewScrollListener
    /**
     * Rows gathered across all loaded pages and handed to the adapter. Only the two reset paths
     * clear it.
     */
    private var recurringRequestList: ArrayList<RequestsObjects> = java.util.ArrayList()
    /**
     * Becomes false once a page comes back empty, which stops scroll-triggered loads until a reset
     * sets it back to true.
     */
    private var loadNextpage = true

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Registering here and unregistering in onDestroyView limits bus delivery to the lifetime
        // of the view.
        GlobalBus.getBus().register(this)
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
            lastId = 0
            loadNextpage = true
            recurringRequestList.clear()
            recurringReqAdapter.notifyDataSetChanged()
            getRequests()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val linearLayoutManager = LinearLayoutManager(context)
        requireView().findViewById<RecyclerView>(R.id.rv_service_requests).layoutManager =
            linearLayoutManager
        val dividerItemDecoration = DividerItemDecoration(
            requireView().findViewById<RecyclerView>(R.id.rv_service_requests).context,
            DividerItemDecoration.VERTICAL
        )
        requireView().findViewById<RecyclerView>(R.id.rv_service_requests).addItemDecoration(
            dividerItemDecoration
        )

        /**RecyclerView Scroll Listener triggers when the user has reached end of the list
         * After reaching the bottom it calls the API to load and load the next set of data**/
        scrollListener = object : EndlessRecyclerViewScrollListener(linearLayoutManager) {
            // page and totalItemsCount are ignored, because the position to fetch comes from
            // lastId rather than from the listener's page count.
            override fun onLoadMore(
                page: Int,
                totalItemsCount: Int,
                view: RecyclerView
            ) {
                // Triggered only when new data needs to be appended to the list
                // Add whatever code is needed to append new items to the bottom of the list
                if (loadNextpage)
                    getRequests()
            }
        }
        // Adds the scroll listener to RecyclerView
        requireView().findViewById<RecyclerView>(R.id.rv_service_requests).addOnScrollListener(
            scrollListener
        )
        val swipeRefreshLayout: SwipeRefreshLayout =
            requireView().findViewById(R.id.swipe_requests)
        swipeRefreshLayout.setColorSchemeResources(
            R.color.colorPrimaryDark,
            R.color.colorPrimaryDark,
            R.color.colorPrimaryDark,
            R.color.colorPrimaryDark
        );
        // lastId goes back to 0 so the next call fetches the first page. The list is cleared and
        // the adapter told before getRequests, so the new rows do not follow the old ones.
        swipeRefreshLayout.setOnRefreshListener {
            lastId = 0
            loadNextpage = true
            recurringRequestList.clear()
            recurringReqAdapter.notifyDataSetChanged()
            getRequests()
        }
        recurringReqAdapter = RecurringRequestAdapter(
            activity!!,
            context!!,
            recurringRequestList,
            {
                // Arguments read by whichever detail fragment is opened for the tapped row.
                val bundle = Bundle()
                bundle.putInt("cat_id", it.category_id)
                bundle.putInt("cat_id", it.category_id)
                bundle.putInt("provider_id", it.sp_user_id)
                bundle.putString("cat_name", it.category_name)
                // Four statuses open AfterStartWorkFragment: started_not_accepted, in_progress,
                // end_accepted and pause. Any other status opens ProfileDetailsFragment. For
                // example, a row whose task_status equals the in_progress string goes to
                // AfterStartWorkFragment.
                val fragment: Fragment = if (it.task_status == getString(R.string.started_not_accepted) ||
                    it.task_status == getString(R.string.in_progress) || it.task_status == getString(
                                                     R.string.end_accepted
                                                 ) ||
                    it.task_status == getString(R.string.pause)
                ) AfterStartWorkFragment() else ProfileDetailsFragment()
                fragment.arguments = bundle
                val transaction = activity?.supportFragmentManager?.beginTransaction()
                transaction?.addToBackStack(null)
                // The detail screen is added on top of frameContainer rather than replacing it,
                // and it is put on the back stack, so Back returns to this list.
                transaction?.add(R.id.frameContainer, fragment)?.commit()
            })
        requireView().findViewById<RecyclerView>(R.id.rv_service_requests).adapter =
            recurringReqAdapter
        // Initial load with lastId still 0.
        getRequests()
    }

    private fun getRequests() {
        // When offline, no request is made: the spinner stops, an empty list shows its empty view
        // and a snackbar is shown, so lastId and the list stay as they were.
        if (Connectivity.isConnected(activity)) {
            GarsanixUtils.showProgressDialog(activity!!, true)
            recurringRequests().subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer {
                    // The response can arrive after the fragment has been detached. Returning here
                    // keeps requireView and getString from running without a host.
                    if (!isAdded) return@Consumer
                    if (it != null)
                    {
                        if (it.status == 200) {
                            GarsanixUtils.dismissProgressDialog()
                            // Spinner and refresh indicator stop only on a 200 response here. The
                            // non-200 and error branches stop them on their own.
                            if (requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_requests) != null) {
                                val swipeRefreshLayout: SwipeRefreshLayout =
                                    requireView().findViewById(R.id.swipe_requests)
                                swipeRefreshLayout.isRefreshing = false
                            }
                            // Pages are appended. For example, a first page of 10 rows with
                            // last_id 42 leaves 10 rows, and the next call sends 42. If that call
                            // then returns 0 rows, loadNextpage turns false and the 10 rows stay.
                            recurringRequestList.addAll(it.data.list)
                            recurringReqAdapter.notifyDataSetChanged()
                            lastId = it.data.last_id
                            loadNextpage = !it.data.list.isEmpty()
                            // The empty view depends on the accumulated list, not on this page, so
                            // an empty later page keeps the earlier rows on screen.
                            if (recurringRequestList.isEmpty()) {
                                requireView().findViewById<RelativeLayout>(R.id.rel_empty_list_for_recurring_service).visibility =
                                    View.VISIBLE
                                requireView().findViewById<AppCompatTextView>(R.id.txt_empty_view_for_recurring).text =
                                    GarsanixUtils.getString(activity!!, getString(R.string.no_recurring_requests_found))
                            } else {
                                requireView().findViewById<RelativeLayout>(R.id.rel_empty_list_for_recurring_service).visibility =
                                    View.GONE
                            }
                        } else {
                            // A non-200 status leaves lastId and the list unchanged, so the next
                            // refresh or scroll asks for the same page again, and the server's
                            // message is shown.
                            GarsanixUtils.dismissProgressDialog()
                            val swipeRefreshLayout: SwipeRefreshLayout =
                                requireView().findViewById(R.id.swipe_requests)
                            swipeRefreshLayout.isRefreshing = false
                            GarsanixUtils.showSnackBar(it.message, activity)
                        }
                    }
                }, Consumer {
                    // The progress dialog is dismissed before the isAdded check, so it closes even
                    // when the fragment is gone.
                    GarsanixUtils.dismissProgressDialog()
                    if (!isAdded) return@Consumer
                    val swipeRefreshLayout: SwipeRefreshLayout =
                        requireView().findViewById(R.id.swipe_requests)
                    swipeRefreshLayout.isRefreshing = false
                    // Transport or parsing failure. The state is left untouched, as in the non-200
                    // branch, and only a generic message reaches the user.
                    Log.e("API error", it.toString())
                    GarsanixUtils.showSnackBar(
                        GarsanixUtils.getString(
                            activity!!,
                            getString(R.string.something_went_wrong)
                        ), activity
                    )
                })

        } else {
            // Stops the pull-to-refresh indicator, since no request will end it.
            requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_requests).isRefreshing = false
            if (recurringRequestList.isEmpty()) {
                requireView().findViewById<RelativeLayout>(R.id.rel_empty_list_for_recurring_service).visibility =
                    View.VISIBLE
                requireView().findViewById<AppCompatTextView>(R.id.txt_empty_view_for_recurring).text =
                    GarsanixUtils.getString(activity!!, getString(R.string.no_recurring_requests_found))
            }
            GarsanixUtils.showSnackBar(
                GarsanixUtils.getString(
                    activity!!,
                    getString(R.string.err_network_response)
                ),
                activity
            )
        }
    }

    /**
     * A new APIServices is built on every call. The lastId passed is the value at the moment
     * getRequests runs, together with the fixed "upcoming" and "recurring" filters.
     */
    private fun recurringRequests(): Observable<RequestsModel> {
        val apiService = APIServices()
        return apiService.apiInterface.getRequests(
            "upcoming",
            lastId,
            "recurring"
        )
    }
}
