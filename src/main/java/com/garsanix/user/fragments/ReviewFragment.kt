/*
 * Shows a paged list of reviews for a provider or a company, fetched from the API with RxJava.
 * onViewCreated reads the ids from the arguments, sets the toolbar title, wires up the
 * RecyclerView, the scroll listener and swipe-to-refresh, then loads the first page. doGetReviews
 * subscribes to getReviews on an IO thread and appends each page on the main thread. The last_id
 * in each response becomes the cursor for the next request, and loadNextpage stops further
 * requests once a page comes back empty. A refresh resets the cursor, the flag and the list before
 * loading again.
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
import com.garsanix.user.adapter.ReviewAdapter
import com.garsanix.user.models.ReviewListItem
import com.garsanix.user.models.ReviewListModel
import com.garsanix.user.retrofit.APIServices
import com.garsanix.user.utils.Connectivity
import com.garsanix.user.utils.EndlessRecyclerViewScrollListener
import com.garsanix.user.utils.GarsanixUtils

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import java.util.ArrayList
import java.util.HashMap

class ReviewFragment : Fragment() {

    /**
     * Cursor sent as last_id. 0 asks for the first page; after that it is taken from the last
     * successful response.
     */
    private var lastId = 0
    private lateinit var scrollListener: EndlessRecyclerViewScrollListener
    private lateinit var adapter: ReviewAdapter

    private var categoryId = 0
    private var providerId = 0
    private var companyId = 0
    private var providerName = ""
    private var companyName = ""
    /**
     * Cleared when a page returns no items so that scrolling stops asking for more; set again on
     * refresh.
     */
    private var loadNextpage = true

    /**
     * The adapter holds this same list, so it is changed in place and then followed by
     * notifyDataSetChanged rather than being reassigned.
     */
    private var reviewsArrayList = ArrayList<ReviewListItem>()

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_reviews, container, false)
    }

    override
    fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        categoryId = arguments!!.getInt("cat_id")
        providerId = arguments!!.getInt("provider_id")
        providerName = arguments!!.getString("provider_name")!!
        // company_id arrives as a string and is parsed here, so it must hold a decimal integer or
        // toInt throws.
        companyId = arguments!!.getString("company_id")!!.toInt()
        companyName = arguments!!.getString("company_name")!!

        // A company id of 0, or a blank company name, titles the screen by provider; for example,
        // company id 5 with name "X" gives the prov_reviews text followed by " X".
        if (companyId == 0) {
            requireView().findViewById<AppCompatTextView>(R.id.toolbar_title).text = getString(R.string.reviews_for, providerName)
        } else {
            if (companyName != "") {
                this.requireView().findViewById<AppCompatTextView>(R.id.toolbar_title).text = getString(R.string.prov_reviews) + " " + companyName
            } else {
                requireView().findViewById<AppCompatTextView>(R.id.toolbar_title).text = getString(R.string.reviews_for, providerName)
            }
        }

        // setup RecyclerView
        val layoutManager = LinearLayoutManager(context)
        requireView().findViewById<RecyclerView>(R.id.rv_reviews).layoutManager = layoutManager
        val dividerItemDecoration = DividerItemDecoration(requireView().findViewById<RecyclerView>(R.id.rv_reviews).getContext(), layoutManager.orientation)
        requireView().findViewById<RecyclerView>(R.id.rv_reviews).addItemDecoration(dividerItemDecoration)

        scrollListener = object : EndlessRecyclerViewScrollListener(layoutManager) {
            override fun onLoadMore(page: Int, totalItemsCount: Int, view: RecyclerView) {
                // Only the flag guards against requesting past the last page here, so a call made
                // after the end was reached does nothing.
                if (loadNextpage) {
                    doGetReviews()
                }
            }
        }

        adapter = ReviewAdapter(reviewsArrayList, context!!) { }
        requireView().findViewById< RecyclerView>(R.id.rv_reviews).adapter = adapter
        requireView().findViewById<RecyclerView>(R.id.rv_reviews).addOnScrollListener(scrollListener)

        // Setup refresh listener which triggers new data loading
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_reviews).setColorSchemeResources(R.color.colorPrimaryDark,
                R.color.colorPrimaryDark, R.color.colorPrimaryDark, R.color.colorPrimaryDark)
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_reviews).setOnRefreshListener {
            // Order matters: the cursor, the flag and the list are reset before fetching, so the
            // first page replaces the old rows instead of being appended after them.
            lastId = 0
            loadNextpage = true
            reviewsArrayList.clear()
            adapter.notifyDataSetChanged()
            doGetReviews()
        }

        doGetReviews()
    }

    private fun doGetReviews() {
        // When offline, no request is made: the refresh spinner stops, and the empty view is shown
        // only if nothing has been loaded yet.
        if (Connectivity.isConnected(activity)) {
            if (isAdded) {
                GarsanixUtils.showProgressDialog(activity!!, true)

                getReviews()!!.subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe({
                            // The result can arrive after the fragment is detached, when
                            // requireView would throw, so views are only touched while it is still
                            // added.
                            if (isAdded) {
                                if (it != null) {
                                    if (it.status == 200) {

                                        requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_reviews).isRefreshing = false

                                        GarsanixUtils.dismissProgressDialog()
                                        // Pages are appended. After a refresh the list was cleared
                                        // first, so this becomes the first page again.
                                        reviewsArrayList.addAll(it.data.list)
                                        adapter.notifyDataSetChanged()
                                        lastId = it.data.last_id
                                        // Example: pages of 10, 10 and then 0 items leave 20 rows
                                        // and set the flag false, so later onLoadMore calls do
                                        // nothing.
                                        loadNextpage = !it.data.list.isEmpty()
                                        // The empty view follows the whole list, not this page, so
                                        // an empty later page does not hide reviews that are
                                        // already loaded.
                                        if (reviewsArrayList.isEmpty()) {
                                            requireView().findViewById<RelativeLayout>(R.id.rel_empty_list).visibility = View.VISIBLE
                                        } else {
                                            requireView().findViewById<RelativeLayout>(R.id.rel_empty_list).visibility = View.GONE
                                        }
                                    } else {
                                        GarsanixUtils.dismissProgressDialog()
                                        requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_reviews).isRefreshing = false
                                        GarsanixUtils.showSnackBar(it.message, activity)
                                    }
                                }
                            }
                        }, {
                            // The dialog is dismissed before the isAdded check so it is not left
                            // showing when the fragment has gone.
                            GarsanixUtils.dismissProgressDialog()
                            if (!isAdded) return@subscribe
                            requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_reviews).isRefreshing = false
                            Log.e("API error", it.toString())
                            GarsanixUtils.showSnackBar(GarsanixUtils.getString(activity!!, getString(R.string.something_went_wrong)), activity)
                        })
            }
        } else {
            requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_reviews).isRefreshing = false
            if (reviewsArrayList.isEmpty()) {
                requireView().findViewById<RelativeLayout>(R.id.rel_empty_list).visibility = View.VISIBLE
            }
            GarsanixUtils.showSnackBar(GarsanixUtils.getString(activity!!, getString(R.string.err_network_response)), activity)
        }
    }

    /**
     * All values are sent as strings in one map, and company_id is included even when it is 0.
     */
    private fun getReviews(): Observable<ReviewListModel>? {
        return APIServices().getApiInterface()?.getReviews(HashMap<String, String>().apply {
            this["sp_user_id"] = providerId.toString()
            this["cat_id"] = categoryId.toString()
            this["last_id"] = lastId.toString()
            this["company_id"] = companyId.toString()
        })
    }
}
