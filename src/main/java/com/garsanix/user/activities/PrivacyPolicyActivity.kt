/*
 * Shows a static page named by the intent extra "staticPageTitleKey". When that name equals the
 * stripe string resource, a fixed external legal page is loaded straight into the WebView. Any
 * other name is fetched from the API as HTML and rendered into the same WebView. The toolbar has
 * its own title view and a back arrow that finishes the activity.
 */
package com.garsanix.user.activities

import android.os.Bundle
import android.util.Log
import android.view.MenuItem
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat

import com.garsanix.user.R
import com.garsanix.user.models.GetPageModel
import com.garsanix.user.retrofit.APIServices
import com.garsanix.user.utils.Connectivity
import com.garsanix.user.utils.GarsanixUtils

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

class PrivacyPolicyActivity : AppCompatActivity() {
    /**
     * Page name from the intent; it serves as the toolbar title and as the key sent to getPage.
     */
    private var staticPageName: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_about_us)
        val toolBar = findViewById<Toolbar>(R.id.toolbar)
        toolBar.setBackgroundColor(ContextCompat.getColor(this, R.color.colorPrimary))
        setSupportActionBar(toolBar)
        setNavigationHomeAsUp()
        staticPageName = intent.getStringExtra("staticPageTitleKey")
        val toolbarTitle = findViewById<AppCompatTextView>(R.id.common_toolbar_title)
        toolbarTitle.text = staticPageName
        // This compares against a localized string, so the match depends on the caller passing
        // that same resource text.
        if (staticPageName == getString(R.string.stripe)) {
            val webView = findViewById<WebView>(R.id.webview_data)
            webView.loadUrl("https://stripe.com/us/connect-account/legal")

            val webSettings = webView.settings
            // JavaScript and DOM storage are enabled for the remote page.
            webSettings.javaScriptEnabled = true

            webSettings.domStorageEnabled = true

            webView.webChromeClient = WebChromeClient()
            // A plain WebViewClient keeps link navigation inside this WebView instead of handing
            // it to a browser.
            webView.webViewClient = WebViewClient()

            // Wide viewport with overview mode fits the page width to the screen; pinch zoom works
            // without on-screen zoom buttons.
            webSettings.useWideViewPort = true
            webSettings.loadWithOverviewMode = true
            webSettings.builtInZoomControls = true
            webSettings.displayZoomControls = false
            webSettings.defaultFontSize = 20

            webView.isVerticalScrollBarEnabled = true
            webView.isHorizontalScrollBarEnabled = true
            webView.scrollBarStyle = WebView.SCROLLBARS_INSIDE_OVERLAY
        } else {
            callStaticContentWS()
        }
    }

    private fun setNavigationHomeAsUp() {
        if (supportActionBar != null) {
            // The built-in title is hidden because common_toolbar_title shows the page name.
            supportActionBar?.setDisplayShowTitleEnabled(false)
            supportActionBar?.setDisplayHomeAsUpEnabled(true)
            supportActionBar?.setHomeButtonEnabled(true)
            supportActionBar?.setHomeAsUpIndicator(R.drawable.back_arrow)
        }
    }

    private fun callStaticContentWS() {
        // Without a connection, only a snackbar is shown and no request is made.
        if (Connectivity.isConnected(this)) {
            GarsanixUtils.showProgressDialog(this, true)
            // The request runs on the io scheduler and its results are observed on the main
            // thread, since the callbacks touch views.
            getData()!!.subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(Consumer<GetPageModel> { getPageModel ->
                        if (getPageModel != null) {
                            // Success is judged by the status field in the body, 200, not by the
                            // HTTP code; any other value shows the server's message.
                            if (getPageModel.status == 200) {
                                GarsanixUtils.dismissProgressDialog()
                                val toolbarTitle = findViewById<AppCompatTextView>(R.id.common_toolbar_title)
                                val htmlData = getPageModel.data.description
                                val mime = "text/html"
                                toolbarTitle.text = getPageModel.data.title
                                val webView = findViewById<WebView>(R.id.webview_data)
                                // loadDataWithBaseURL receives the HTML as given, with no escaping
                                // of '#' or '%'; the title from the response replaces the one taken
                                // from the intent.
                                webView.loadDataWithBaseURL(null, htmlData, mime, "UTF-8", null)
                            } else {
                                GarsanixUtils.dismissProgressDialog()
                                GarsanixUtils.showSnackBar(getPageModel.message, this)
                            }
                        }
                    }, Consumer<Throwable> { throwable ->
                        GarsanixUtils.dismissProgressDialog()
                        // Any transport or parsing failure lands here and shows a generic error.
                        Log.e("API error", throwable.toString())
                        GarsanixUtils.showSnackBar(GarsanixUtils.getString(this, getString(R.string.something_went_wrong)), this)
                    })
        } else {
            GarsanixUtils.showSnackBar(GarsanixUtils.getString(this, getString(R.string.err_network_response)), this)
        }
    }

    /**
     * Home, the back arrow, finishes the activity; the item is still passed to the superclass, and
     * its result is returned.
     */
    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        if (item != null)
            when (item.itemId) {
                android.R.id.home -> finish()
            }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Builds a fresh APIServices for each call and asks for the page named staticPageName; the
     * caller unwraps the result with !!.
     */
    private fun getData(): Observable<GetPageModel>? {
        return APIServices().apiInterface.getPage(staticPageName)
    }
}
