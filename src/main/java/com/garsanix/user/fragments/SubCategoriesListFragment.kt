/*
 * Shows a two-column grid of the subcategories of the category passed in the arguments, and opens
 * a map screen for the one tapped. onViewCreated reads cat_id and cat_name, starts the request,
 * then sets up the grid and its adapter. getSubCategoryWS hands the response to the adapter on the
 * main thread, and categoryData keeps the last successful response.
 */
package com.garsanix.user.fragments

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.garsanix.user.R
import com.garsanix.user.adapter.SubCategoriesAdapter
import com.garsanix.user.models.SubCategoryModel
import com.garsanix.user.retrofit.APIServices
import com.garsanix.user.utils.Connectivity
import com.garsanix.user.utils.GarsanixUtils

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class SubCategoriesListFragment : Fragment() {

    private var catId = 0
    private var catName = ""
    private lateinit var categoryData: SubCategoryModel

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_home, container, false)
    }

    private lateinit var adapter: SubCategoriesAdapter
    override
    fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // getInt returns 0, not null, for a missing key, so this test only checks that arguments
        // exist. cat_name must then be present, or the !! throws.
        if (arguments?.getInt("cat_id") != null) {
            catId = arguments!!.getInt("cat_id")
            catName = arguments!!.getString("cat_name")!!
        }
        requireView().findViewById<AppCompatTextView>(R.id.toolbar_title).text = catName

        // The request starts before the adapter is assigned below. Its subscriber runs later on
        // the main thread after the observeOn hop, so the adapter is already set when setListItems
        // is called.
        getSubCategoryWS()

        requireView().findViewById<RecyclerView>(R.id.rv_categories)!!.layoutManager = GridLayoutManager(context, 2)
        // The tapped subcategory's id and name become cat_id and cat_name for CategoryMapFragment.
        // It is added over frameContainer with a back stack entry so Back returns to this grid,
        // and add leaves this fragment's view underneath.
        adapter = SubCategoriesAdapter {

            val fragment: Fragment = CategoryMapFragment()
            val bundle = Bundle()
            bundle.putInt("cat_id", it.id)
            bundle.putString("cat_name", it.category_name)
            fragment.arguments = bundle
            activity?.supportFragmentManager?.beginTransaction()?.addToBackStack(null)?.add(R.id.frameContainer, fragment)?.commit()
        }
        requireView().findViewById<RecyclerView>(R.id.rv_categories)!!.adapter = adapter
    }

    private fun getSubCategoryWS() {
        if (Connectivity.isConnected(activity)) {
            GarsanixUtils.showProgressDialog(activity!!, true)

            getData()!!.subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({
                        // The result is dropped if the fragment is detached, since activity!!
                        // below would throw.
                        if (!isAdded) return@subscribe
                        if (it != null) {
                            if (it.status == 200) {
                                GarsanixUtils.dismissProgressDialog()
                                categoryData = it
                                adapter.setListItems(activity!!, categoryData.data)
                            } else {
                                GarsanixUtils.dismissProgressDialog()
                                GarsanixUtils.showSnackBar(it.message, activity)
                            }
                        }
                    }, {
                        GarsanixUtils.dismissProgressDialog()
                        if (!isAdded) return@subscribe
                        Log.e("API error", it.toString())
                        GarsanixUtils.showSnackBar(GarsanixUtils.getString(activity!!, getString(R.string.something_went_wrong)), activity)
                    })
        } else {
            // When offline, only a snackbar is shown; the grid stays empty and nothing here
            // retries the request.
            GarsanixUtils.showSnackBar(GarsanixUtils.getString(activity!!, getString(R.string.err_network_response)), activity)
        }
    }

    /**
     * The subcategories are requested by catId as a string, which is 0 when no arguments were
     * given.
     */
    private fun getData(): Observable<SubCategoryModel>? {
        return APIServices().getApiInterface()?.getSubCategory(catId.toString())
    }
}
