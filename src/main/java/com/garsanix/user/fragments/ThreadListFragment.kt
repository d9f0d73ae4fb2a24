/*
 * Shows a pull-to-refresh list of message threads fetched from the server, and opens either a
 * thread's messages or a new-thread form on top of it. onViewCreated builds the adapter over the
 * shared threadList. getThreadList then loads data on an IO thread and appends the results on the
 * main thread, switching the empty-state layout on or off. Swipe refresh and an event-bus message
 * both clear threadList before reloading, so new results go into an emptied list. The fragment
 * joins the bus when its view is created and leaves when the view is destroyed.
 */
package com.garsanix.user.fragments

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout

import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentTransaction
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.garsanix.user.R
import com.garsanix.user.adapter.ThreadListAdapter
import com.garsanix.user.models.ThreadList
import com.garsanix.user.models.ThreadListResponse
import com.garsanix.user.retrofit.APIServices
import com.garsanix.user.utils.Connectivity
import com.garsanix.user.utils.Events
import com.garsanix.user.utils.GlobalBus
import com.garsanix.user.utils.GarsanixUtils

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import org.greenrobot.eventbus.Subscribe

class ThreadListFragment :Fragment() {

    /**
     * The adapter is given this same list instance, so clearing or adding here changes what it
     * shows once notifyDataSetChanged is called.
     */
    private var threadList: ArrayList<ThreadList> = ArrayList()
    /**
     * Decides whether getThreadList shows the progress dialog before a request; the refresh
     * message sets it back to true.
     */
    private var showProgressDialog = true
    private lateinit var threadAdapter: ThreadListAdapter

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Registering here pairs with the unregister in onDestroyView, so the bus reaches message
        // only while a view exists, which message relies on through requireView.
        GlobalBus.getBus().register(this)
        return  inflater.inflate(R.layout.fragment_thread_list, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<AppCompatTextView>(R.id.toolbar_title).text = GarsanixUtils.getString(activity!!,getString(R.string.tickets))
        val layoutManager = LinearLayoutManager(context)
        requireView().findViewById<RecyclerView>(R.id.rv_thread_list).layoutManager = layoutManager
        requireView().findViewById<RecyclerView>(R.id.rv_thread_list).addItemDecoration(DividerItemDecoration(requireView().findViewById<RecyclerView>(R.id.rv_thread_list).context,DividerItemDecoration.VERTICAL))

        requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_thread_list).setColorSchemeResources(R.color.colorPrimaryDark,R.color.colorPrimaryDark,R.color.colorPrimaryDark,R.color.colorPrimaryDark)
        // Old rows are removed before the reload appends fresh ones; without the clear, a refresh
        // would list every thread twice. The spinner is stopped only on a 200 response.
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_thread_list).setOnRefreshListener {
            threadList.clear()
            threadAdapter.notifyDataSetChanged()
            getThreadList()
        }

        // The click handler gets the tapped thread and passes its id, as a string, and its subject
        // to ThreadMessagesFragment. That fragment is added over this one on the back stack, so
        // Back returns here.
        threadAdapter = ThreadListAdapter(
            activity!!,context!!,threadList
        ) { threads ->
            val bundle = Bundle()
            bundle.putString("thread_id",threads.id.toString())
            bundle.putString("thread_subject",threads.subject)
            val fragment = ThreadMessagesFragment()
            fragment.arguments = bundle
            activity?.supportFragmentManager?.beginTransaction()?.addToBackStack(null)
                ?.add(R.id.frameContainer, fragment)?.commit()
        }

        requireView().findViewById<RecyclerView>(R.id.rv_thread_list).adapter = threadAdapter
        // The adapter has to be set before this call because the success handler notifies it.
        getThreadList()

        //create_thread click
        requireView().findViewById<AppCompatImageView>(R.id.iv_create_thread).setOnClickListener {
            val bundle = Bundle()
            // Opens ContactUsFragment with an empty bundle, faded in over this list and put on the
            // back stack.
            val fragment = ContactUsFragment()
            fragment.arguments = bundle
            val fragmentManager = activity!!.supportFragmentManager
            val transaction = fragmentManager.beginTransaction()
            transaction.add(R.id.frameContainer, fragment)
                .setTransitionStyle(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                .addToBackStack(null)
            transaction.commit()
        }
    }

    /**
     * When offline, only a network-error snackbar is shown and no request is made.
     */
    private fun getThreadList(){
        if (Connectivity.isConnected(activity)){
            if (showProgressDialog){
                GarsanixUtils.showProgressDialog(activity!!, true)
            }
            getAllThreads()?.subscribeOn(Schedulers.io())?.observeOn(
                AndroidSchedulers.mainThread())?.subscribe({
                    // The response can arrive after the fragment is detached; returning early
                    // keeps requireView and activity!! from throwing.
                    if (!isAdded){
                        return@subscribe
                    }
                    it?.let {response ->
                        if (response.status == 200){
                            GarsanixUtils.dismissProgressDialog()
                            requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_thread_list).isRefreshing = false
                            threadList.addAll(response.data!!)
                            threadAdapter.notifyDataSetChanged()
                        }else{
                            GarsanixUtils.dismissProgressDialog()
                            GarsanixUtils.showSnackBar(response.message, activity)
                        }
                        // Runs after either branch, so a 200 response with zero threads, or a
                        // failed first load, shows the no-thread text.
                        if (threadList.isEmpty()){
                            requireView().findViewById<RelativeLayout>(R.id.rel_empty_list).visibility = View.VISIBLE
                            requireView().findViewById<AppCompatTextView>(R.id.txt_empty_view).text =   GarsanixUtils.getString(activity!!,getString(R.string.no_thread_created))
                        }else{
                            requireView().findViewById<RelativeLayout>(R.id.rel_empty_list).visibility = View.GONE
                        }
                    }
                }, {
                    // Network or parsing errors are logged, and a generic message is shown only
                    // while the fragment is still attached.
                    if (isAdded){
                        GarsanixUtils.dismissProgressDialog()
                        Log.e("error", it.toString())
                        GarsanixUtils.showSnackBar(
                            GarsanixUtils.getString(
                                activity!!, getString(
                                    R.string.something_went_wrong
                                )
                            ), activity)
                    }
                })
        }else{
            GarsanixUtils.showSnackBar(GarsanixUtils.getString(activity!!,getString(R.string.err_network_response)), activity)
        }

    }

    private fun getAllThreads(): Observable<ThreadListResponse>? {
        // A new APIServices is built on every call; nothing is sent until getThreadList subscribes
        // to the returned observable.
        val apiServices = APIServices()
        return apiServices.apiInterface.listAllThreads()
    }
    @Subscribe
    fun message(activityFragmentMessage: Events.FragmentActivityMessage) {
        // Only the refresh_thread_list message triggers a reload. Because the load is
        // asynchronous, setListItems hands the adapter the still-empty shared list, which the
        // response fills later.
        if (activityFragmentMessage.message == getString(R.string.refresh_thread_list)){
            showProgressDialog = true
            threadList.clear()
            threadAdapter.clearList()
            getThreadList()
            threadAdapter.setListItems(threadList)
            requireView().findViewById<RecyclerView>(R.id.rv_thread_list).adapter = threadAdapter
        }

    }

    override fun onDestroyView() {
        super.onDestroyView()
        GlobalBus.getBus().unregister(this)
    }
}
