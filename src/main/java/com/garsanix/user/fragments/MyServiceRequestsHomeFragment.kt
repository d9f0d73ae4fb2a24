/*
 * Shows a three-page tabbed pager of service requests: requested, recurring and completed.
 * setViews builds the pager adapter when the view is created, and the TabLayout is then bound to
 * the pager so the tabs take the adapter's titles. When the fragment is opened with a
 * notification_type argument, the recurring_type argument picks the starting page. The fragment
 * stays subscribed to GlobalBus for the life of its view and rebuilds the titles and adapter when
 * a refresh_language message arrives.
 */
package com.garsanix.user.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.garsanix.user.R
import com.garsanix.user.utils.Events
import com.garsanix.user.utils.GlobalBus
import com.garsanix.user.utils.GarsanixUtils
import org.greenrobot.eventbus.Subscribe

class MyServiceRequestsHomeFragment : Fragment()  {

    private var fromNotification = false
    /**
     * Set only when the arguments carry notification_type, and read once in onViewCreated to
     * choose the first page.
     */
    private var recurringType = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)

    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Registered here and unregistered in onDestroyView, so each new view registers once.
        GlobalBus.bus.register(this)
        return inflater.inflate(R.layout.fragment_my_service_requests_home,container,false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setViews()
        // Runs after setViews, so the pager already has its adapter when the tabs are linked to
        // it.
        requireView().findViewById<TabLayout>(R.id.tabs).setupWithViewPager(requireView().findViewById<ViewPager>(R.id.view_pager_service_request))
        if(arguments?.getString("notification_type") != null){
            // Both !! assume that notification arguments also carry recurring_type; if it is
            // missing, this throws a NullPointerException.
            recurringType = arguments!!.getString("recurring_type")!!
            // For example, "recurring" opens page 1, the recurring tab added second in setViews;
            // any other value keeps the pager's default page.
            when (recurringType) {
                "recurring" -> {
                    requireView().findViewById<ViewPager>(R.id.view_pager_service_request).currentItem = 1
                }
                "non_recurring" -> {
                    requireView().findViewById<ViewPager>(R.id.view_pager_service_request).currentItem = 0
                }
            }
        }
    }

    private fun setViews(){
        // Each call makes a new adapter with new fragments, and the order of the addFragment calls
        // fixes the page indices 0, 1 and 2. The fragment must be attached because of activity!!.
        requireView().findViewById<AppCompatTextView>(R.id.toolbar_title).text = GarsanixUtils.getString(activity!!,getString(R.string.my_service_req))
        requireView().findViewById<AppCompatEditText>(R.id.et_search_text).hint = GarsanixUtils.getString(activity!!,getString(R.string.search_provider))
        val adapter = ViewPagerAdapter(childFragmentManager)
        adapter.addFragment(UpcomingRequestsFragment(),GarsanixUtils.getString(activity!!,getString(R.string.RequestedTab)))
        adapter.addFragment(RecurringRequestsFragment(),GarsanixUtils.getString(activity!!,getString(R.string.recurring)))
        adapter.addFragment(CompletedRequestsFragment(),GarsanixUtils.getString(activity!!,getString(R.string.Completed)))
        // Keeps one page on each side of the current page alive.
        requireView().findViewById<ViewPager>(R.id.view_pager_service_request).offscreenPageLimit = 1
        requireView().findViewById<ViewPager>(R.id.view_pager_service_request).adapter = adapter
    }

    private fun initViews() {
        requireView().findViewById<AppCompatTextView>(R.id.toolbar_title).text = GarsanixUtils.getString(activity!!,getString(R.string.my_service_req))
        requireView().findViewById<AppCompatEditText>(R.id.et_search_text).hint = GarsanixUtils.getString(activity!!,getString(R.string.search_provider))

    }

    @Subscribe
    fun message(activityFragmentMessage: Events.FragmentActivityMessage) {
        // Any other message on the bus is ignored.
        if(activityFragmentMessage.message == getString(R.string.refresh_language)) {
            setViews()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        GlobalBus.bus.unregister(this)
    }


    /**
     * Holds two parallel lists indexed by page position; addFragment keeps them the same length,
     * so each title matches its fragment.
     */
    class ViewPagerAdapter(fm: FragmentManager) : FragmentStatePagerAdapter(fm) {
        private val mFragmentList = ArrayList<Fragment>()
        private val mFragmentTitleList = ArrayList<String>()

        override fun getPageTitle(position: Int): CharSequence {
            return mFragmentTitleList[position]
        }

        override fun getItem(position: Int): Fragment {
            return mFragmentList[position]

        }

        override fun getCount(): Int {
            return mFragmentList.size
        }

        fun addFragment(fragment: Fragment, title: String) {
            mFragmentList.add(fragment)
            mFragmentTitleList.add(title)
        }
    }

}
