/*
 * Shows a paged list of the user's completed, non-recurring requests and opens a detail screen
 * when one is tapped. Loading starts the first time the tab becomes visible: from
 * setUserVisibleHint if the view already exists, otherwise from onViewCreated through the
 * shownBeforeView flag. After that, scrolling near the end of the list loads the next page, and
 * swipe-to-refresh resets the cursor and reloads from the start. Each response is appended to one
 * list that the adapter shares, and the list's pagination state comes from lastId and
 * loadNextpage.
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
import com.garsanix.user.adapter.CompletedRequestAdapter
import com.garsanix.user.models.RequestsModel
import com.garsanix.user.models.RequestsObjects
import com.garsanix.user.retrofit.APIServices
import com.garsanix.user.utils.Connectivity
import com.garsanix.user.utils.EndlessRecyclerViewScrollListener
import com.garsanix.user.utils.GarsanixUtils
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.fragment_requests.view.*

class CompletedRequestsFragment : Fragment() {
    // Becomes true when the first load starts and is never reset, so later visibility hints do not
    // trigger another initial load.
    private var visibleToUser = false
    private var shownBeforeView = false //Tab chosen before this page's view was made
    // Holds the last_id of the most recent successful page and is sent as the cursor for the next
    // request; 0 asks for the first page.
    private var lastId = 0 //For Pagination Purpose
    private lateinit var adapter: CompletedRequestAdapter
    // Becomes false once a page comes back empty, which stops scroll-triggered loads until a
    // refresh sets it back to true.
    private var loadNextpage = true //To check the load next page status
    // The adapter receives this same list instance, so it is only changed in place (cleared or
    // appended to) and then followed by notifyDataSetChanged.
    private var completedReqestsArraylist = arrayListOf<RequestsObjects>()
    private lateinit var scrollListener: EndlessRecyclerViewScrollListener

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_requests, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val linearLayoutManager = LinearLayoutManager(context)
        requireView().rv_service_requests.layoutManager = linearLayoutManager

        val dividerItemDecoration = DividerItemDecoration(requireView().rv_service_requests.context, DividerItemDecoration.VERTICAL)
        requireView().rv_service_requests.addItemDecoration(dividerItemDecoration)

        // The page number passed to onLoadMore is ignored; the next page is chosen only by lastId.
        scrollListener = object : EndlessRecyclerViewScrollListener(linearLayoutManager) {
            override fun onLoadMore(page: Int, totalItemsCount: Int, view: RecyclerView) {
                if (loadNextpage) {
                    getCompletedRequests()
                }
            }
        }

        requireView().swipe_requests.setColorSchemeResources(R.color.colorPrimaryDark, R.color.colorPrimaryDark, R.color.colorPrimaryDark, R.color.colorPrimaryDark)
        requireView().swipe_requests.setOnRefreshListener {
            // A refresh resets the cursor and paging flag, and clears the list before notifying,
            // so the reload starts from an empty list.
            lastId = 0
            loadNextpage = true
            completedReqestsArraylist.clear()
            adapter.notifyDataSetChanged()
            getCompletedRequests()
        }

        requireView().rv_service_requests.addOnScrollListener(scrollListener)
        // Each tapped item passes its category, provider, category name and request id to the
        // detail screen.
        adapter = CompletedRequestAdapter(activity!!, context!!, completedReqestsArraylist) {
            val args = Bundle()
            args.putInt("cat_id", it.category_id)
            args.putInt("provider_id", it.sp_user_id)
            args.putString("cat_name", it.category_name)
            args.putInt("request_id", it.request_id)

            val fragment = CompletedServiceDetailFragment()
            fragment.arguments = args
            // The detail fragment is added on top of this one with a back-stack entry, so Back
            // returns to the list with its loaded pages still in place.
            activity?.supportFragmentManager?.beginTransaction()?.addToBackStack(null)?.
                add(R.id.frameContainer, fragment)?.commit()
        }
        requireView().rv_service_requests.adapter = adapter
        // Tapping this tab straight from the first one shows the page before its view exists; it loads now.
        if (shownBeforeView && !visibleToUser) {
            visibleToUser = true
            getCompletedRequests()
        }
    }

    // Fetches one page starting after lastId and appends it to the list, or reports that the
    // network is unavailable.
    private fun getCompletedRequests() {
        if (Connectivity.isConnected(activity)) {
            GarsanixUtils.showProgressDialog(activity!!, true)
            completedRequests()?.subscribeOn(Schedulers.io())?.observeOn(AndroidSchedulers.mainThread())
                ?.subscribe(Consumer { requestsModel: RequestsModel? ->
                    if (!isAdded) return@Consumer
                    // If the model is null, nothing in this callback runs.
                    if (requestsModel != null) {
                        if (requestsModel.status == 200) {
                            GarsanixUtils.dismissProgressDialog()
                            requireView().swipe_requests.isRefreshing = false
                            // Results are appended rather than replacing the list, because each
                            // call fetches the page that follows the ones already loaded.
                            completedReqestsArraylist.addAll(requestsModel.data.list)
                            adapter.notifyDataSetChanged()
                            lastId = requestsModel.data.last_id
                            // For example, a page of 10 items keeps paging on, while a page of 0
                            // items turns it off.
                            loadNextpage = requestsModel.data.list.isNotEmpty()
                            // The empty view depends on the whole accumulated list, not on the
                            // page just received.
                            if (completedReqestsArraylist.isEmpty()) {
                                requireView().rel_empty_list_for_completed_request.visibility = View.VISIBLE
                                requireView().txt_empty_view_for_complete.text = GarsanixUtils.getString(activity!!, getString(R.string.no_complete_requests_found))
                            } else {
                                requireView().rel_empty_list_for_completed_request.visibility = View.GONE
                            }
                        } else {
                            GarsanixUtils.dismissProgressDialog()
                            requireView().swipe_requests.isRefreshing = false
                            GarsanixUtils.showSnackBar(requestsModel.message, activity)
                        }
                    }
                }, Consumer { e: Throwable? ->
                    GarsanixUtils.dismissProgressDialog()
                    // The progress dialog is dismissed before the isAdded check, so it is hidden
                    // even when the fragment has left its activity.
                    if (!isAdded) return@Consumer
                    requireView().swipe_requests.isRefreshing = false
                    Log.e("API error", e.toString())
                    GarsanixUtils.showSnackBar(GarsanixUtils.getString(activity!!, getString(R.string.something_went_wrong)), activity)
                })
        } else {
            requireView().swipe_requests.isRefreshing = false
            // Offline, any rows already loaded stay visible; the empty view appears only if
            // nothing has been loaded yet.
            if (completedReqestsArraylist.isEmpty()) {
                requireView().rel_empty_list_for_completed_request.visibility = View.VISIBLE
                requireView().txt_empty_view_for_complete.text = GarsanixUtils.getString(activity!!, getString(R.string.no_complete_requests_found))
            }
            GarsanixUtils.showSnackBar(GarsanixUtils.getString(activity!!, getString(R.string.err_network_response)), activity)
        }
    }

    private fun completedRequests(): Observable<RequestsModel>? {
        // Asks for requests with status "completed" and type "non_recurring", starting from
        // lastId; the result is null when apiInterface is null.
        return APIServices().apiInterface?.getRequests("completed", lastId, "non_recurring")
    }

    override fun setUserVisibleHint(isFragmentVisible_: Boolean) {
        super.setUserVisibleHint(true)
        // True only when the tab is being shown before this fragment's view exists, so
        // onViewCreated knows to start the load.
        shownBeforeView = isFragmentVisible_ && view == null
        // isVisible is false until the fragment is added and its view is shown, so this path
        // covers hints that arrive after the view is created.
        if (isVisible && isFragmentVisible_ && !visibleToUser) {
            visibleToUser = true
            getCompletedRequests()
        }
    }
}
