/*
 * Shows the work-duration history for one request, whose id comes from the fragment arguments.
 * getWorkHistory fetches the history with RxJava, doing the network call on the io scheduler and
 * handling the result on the main thread. Rows are appended to a list that the adapter shares, and
 * the view then switches between the list and an empty message. Tapping a row's detail action
 * opens ViewDetailsFragment with the request id and the tapped history id.
 */
package com.garsanix.user.fragments

import android.annotation.SuppressLint
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RelativeLayout

import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.garsanix.user.R
import com.garsanix.user.activities.HomeActivity
import com.garsanix.user.adapter.WorkHistoryAdapter
import com.garsanix.user.models.HistoryList
import com.garsanix.user.models.WorkHistoryResponse
import com.garsanix.user.retrofit.APIServices
import com.garsanix.user.utils.Connectivity
import com.garsanix.user.utils.GarsanixUtils

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class WorkHistoryFragment : Fragment() {

    /**
     * The adapter is built with this same list instance, so adding to it and then calling
     * notifyDataSetChanged is how fetched rows reach the screen.
     */
    private var workHistoryList = ArrayList<HistoryList>()
    /**
     * Assigned in onViewCreated after the fetch starts; the response handler uses it, which works
     * because that handler runs on the main thread only after onViewCreated returns.
     */
    private lateinit var workHistoryAdapter: WorkHistoryAdapter

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_recurring_service_history, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<AppCompatTextView>(R.id.toolbar_title).text =
            GarsanixUtils.getString(activity!!, getString(R.string.work_duration_history))
        view.findViewById<AppCompatTextView>(R.id.txt_work_history_title).text =
            GarsanixUtils.getString(activity!!, getString(R.string.work_duration_history))

        // A missing argument falls back to 0, and that 0 is still passed to the history request
        // and to any details screen opened.
        val requestId: Int = arguments!!.getInt("request_id", 0)

        // Called before the adapter exists; the main-thread result cannot arrive until this method
        // finishes, so workHistoryAdapter is set by then.
        getWorkHistory(requestId)
        val linearLayoutManager = LinearLayoutManager(activity)
        view.findViewById<RecyclerView>(R.id.rv_work_history).layoutManager = linearLayoutManager

        // The trailing lambda is left empty; row clicks are handled through setOnItemClick below
        // instead.
        workHistoryAdapter = WorkHistoryAdapter(activity!!, context!!, workHistoryList) {
        }
        view.findViewById<RecyclerView>(R.id.rv_work_history).adapter = workHistoryAdapter

        workHistoryAdapter.setOnItemClick(object : WorkHistoryAdapter.OnItemClick {
            override fun onViewDetailClick(history_id: Int) {
                val fragment = ViewDetailsFragment()
                val bundle = Bundle()
                bundle.putInt("request_id", requestId)
                bundle.putInt("send_history_id", history_id)
                // Uses add rather than replace, so this fragment stays underneath, and
                // addToBackStack lets Back return to it.
                fragment.arguments = bundle
                (context as HomeActivity)?.supportFragmentManager
                    ?.beginTransaction()
                    ?.addToBackStack(null)
                    ?.add(R.id.frameContainer, fragment)
                    ?.commit()
            }
        })
    }

    /**
     * The Disposable returned by subscribe is not kept, which is why the lint check is suppressed.
     */
    @SuppressLint("CheckResult")
    private fun getWorkHistory(requestedId: Int) {
        // When offline, only a snackbar is shown; no request is made and neither the list nor the
        // empty view has its visibility changed.
        if (Connectivity.isConnected(context)) {
            GarsanixUtils.showProgressDialog(context!!, true)
            getWorkHistoryData(requestedId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    { response ->
                        //On Response
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && !isAdded) return@subscribe

                        if (response != null) {

                            GarsanixUtils.dismissProgressDialog()

                            // Only a 200 status adds rows; any other status skips to the count
                            // check, which on a first load shows the empty message.
                            if (response.status == 200) {

                                GarsanixUtils.dismissProgressDialog()

                                workHistoryList.addAll(response.data.list)

                                workHistoryAdapter.notifyDataSetChanged()
                            }

                            // For example, three rows returned gives itemCount 3, so the list
                            // shows and the empty panel hides; zero rows shows the "no service
                            // finished" text.
                            if (workHistoryAdapter.itemCount > 0) {
                                requireView().findViewById<LinearLayout>(R.id.llr_work_history).visibility =
                                    View.VISIBLE
                                requireView().findViewById<RelativeLayout>(R.id.rel_empty_list).visibility =
                                    View.GONE
                            } else {
                                requireView().findViewById<LinearLayout>(R.id.llr_work_history).visibility =
                                    View.GONE
                                requireView().findViewById<RelativeLayout>(R.id.rel_empty_list).visibility =
                                    View.VISIBLE
                                requireView().findViewById<AppCompatTextView>(R.id.txt_empty_view).text =
                                    GarsanixUtils.getString(
                                        activity!!,
                                        getString(R.string.no_service_is_yet_finished)
                                    )

                            }
                        }
                    },
                    { e ->
                        //On Error
                        GarsanixUtils.dismissProgressDialog()
                        // The progress dialog is closed before this check, so it is dismissed even
                        // when the fragment has already been detached.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && !isAdded) return@subscribe
                        Log.e("error", e.toString())
                        GarsanixUtils.showSnackBar(
                            GarsanixUtils.getString(
                                activity!!,
                                getString(R.string.something_went_wrong)
                            ), activity
                        )
                    }
                )
        } else {
            GarsanixUtils.showSnackBar(
                GarsanixUtils.getString(activity!!, getString(R.string.err_network_response)),
                activity
            )
        }
    }

    /**
     * Only builds the request from the API interface; getWorkHistory sets the threads and
     * subscribes to it.
     */
    private fun getWorkHistoryData(requested_id: Int): Observable<WorkHistoryResponse> {
        return APIServices().getApiInterface()
            .getRecurringHistory(requested_id)
    }
}
