/*
 * Shows a static page fetched from the server. The page name comes from the fragment arguments and
 * is sent through the page API on an IO thread. On the main thread the result fills the toolbar
 * title and a WebView. A progress dialog shows while the request runs and is dismissed once a
 * non-null response or an error arrives. Non-200 statuses and failures surface as snack bars.
 */
package com.garsanix.user.fragments

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.Fragment
import com.garsanix.user.R
import com.garsanix.user.models.GetPageModel
import com.garsanix.user.retrofit.APIServices
import com.garsanix.user.utils.Connectivity
import com.garsanix.user.utils.GarsanixUtils
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class AboutUsFragment : Fragment() {

    /**
     * Empty until onViewCreated fills it, which happens before the request that uses it is built.
     */
    private var staticPageName: String = ""
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_about_us, container, false)

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Throws if the fragment was created without arguments or without a staticPageTitleKey
        // string.
        staticPageName = arguments!!.getString("staticPageTitleKey")!!
        callStaticContentWS()

    }

    private fun callStaticContentWS() {
        // Without a connection no request is sent and only the network error snack bar appears.
        if (Connectivity.isConnected(activity)) {
            GarsanixUtils.showProgressDialog(activity!!, true)
            getData().subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).subscribe(
                    { response ->
                        if (response != null) {
                            // The status field inside the body decides success; any value other
                            // than 200 shows the server's own message instead.
                            if (response.status==200) {
                                GarsanixUtils.dismissProgressDialog()
                                // A response arriving after the user has left the screen finds no
                                // view to fill.
                                if (!isAdded) return@subscribe
                                val toolbarTitle = requireView().findViewById<AppCompatTextView>(R.id.toolbar_title)
                                 toolbarTitle.setText(response.data.title)
                                val webview =
                                    requireView().findViewById<WebView>(R.id.webview_data)
                                // Renders description as an HTML string rather than loading a URL;
                                // with a null base URL, relative links in it have no page to
                                // resolve against.
                                webview.loadDataWithBaseURL(
                                    null,
                                    response.data.description,
                                    "text/html",
                                    "UTF-8",
                                    null
                                )
                            } else {
                                GarsanixUtils.dismissProgressDialog()
                                GarsanixUtils.showSnackBar(response.message, activity)
                            }
                        }
                    },
                    { error ->
                        GarsanixUtils.dismissProgressDialog()
                        // The dialog is dismissed even when the fragment has left, but the snack
                        // bar needs an attached activity.
                        if (!isAdded) return@subscribe
                        Log.e("API error", error.toString())
                        GarsanixUtils.showSnackBar(GarsanixUtils.getString(activity!!, getString(R.string.something_went_wrong)), activity)
                    })
        } else {
            GarsanixUtils.showSnackBar(GarsanixUtils.getString(activity!!, getString(R.string.err_network_response)), activity)
        }
    }

    /**
     * Nothing is sent until callStaticContentWS subscribes; each subscription issues a fresh
     * request for the current staticPageName.
     */
    private fun getData(): Observable<GetPageModel> {
        return APIServices().getApiInterface().getPage(staticPageName)
    }
}
