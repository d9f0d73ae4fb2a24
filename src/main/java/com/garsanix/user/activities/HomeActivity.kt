/*
 * Shows the main drawer screen. The activity registers on GlobalBus in onCreate and unregisters in
 * onDestroy, so message() gets events only while it exists. A read-message event refreshes the
 * drawer's unread badge, and a language event recreates the screen so that every title is
 * translated again. The home fragment is added only on a fresh start, taking its arguments from
 * the launching intent. After that, drawer selections swap fragments in frameContainer. The logout
 * item is the one choice that never swaps a fragment: it calls the server and, on success, moves
 * to LoginActivity.
 */
package com.garsanix.user.activities

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.widget.TextView

import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.GravityCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager

import com.google.android.material.navigation.NavigationView
import com.garsanix.user.GarsanixApplication
import com.garsanix.user.R
import com.garsanix.user.firebasedb.FirebaseHelper
import com.garsanix.user.fragments.ChatHistoryFragment
import com.garsanix.user.fragments.HomeFragment
import com.garsanix.user.fragments.MyProfileFragment
import com.garsanix.user.fragments.MyServiceRequestsHomeFragment
import com.garsanix.user.fragments.NotificationFragment
import com.garsanix.user.fragments.PromoDiscountFragment
import com.garsanix.user.fragments.SettingFragment
import com.garsanix.user.retrofit.APIServices
import com.garsanix.user.utils.Connectivity
import com.garsanix.user.utils.Events
import com.garsanix.user.utils.GarsanixUtils
import com.garsanix.user.utils.GlobalBus

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import kotlinx.android.synthetic.main.activity_home.*

import org.greenrobot.eventbus.Subscribe

/**
 * The main screen: a drawer whose menu opens each top-level screen in frameContainer, with the
 * home categories first. A notification tap arrives here through ReadNotificationActivity, whose
 * extras become HomeFragment's arguments.
 */
class HomeActivity : AppCompatActivity(), NavigationView.OnNavigationItemSelectedListener {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_home)
        // This must stay paired with the unregister in onDestroy.
        GlobalBus.getBus().register(this)

        setSupportActionBar(toolbar)
        val toggle = ActionBarDrawerToggle(this, drawer_layout, toolbar, R.string.open_drawer, R.string.close_drawer)
        drawer_layout.addDrawerListener(toggle)
        toggle.syncState()

        // Each menu title is replaced by what GarsanixUtils.getString returns for its current
        // text, so the menu's own titles serve as the lookup keys. This also runs after
        // recreate().
        for (i in 0 until nav_view.menu.size()) {
            val item = nav_view.menu.getItem(i)
            item.title = GarsanixUtils.getString(this, item.title.toString())
        }
        nav_view.setNavigationItemSelectedListener(this)
        // The badge is set here once, and again whenever message() receives the read-message
        // event.
        showUnreadCount()

        // After a recreate the fragment manager restores the screens itself.
        if (savedInstanceState == null) {
            val homeFragment = HomeFragment()
            homeFragment.arguments = notificationArguments()
            // The home fragment is added without addToBackStack, so Back from home goes to
            // super.onBackPressed with an empty fragment stack.
            supportFragmentManager.beginTransaction().add(R.id.frameContainer, homeFragment).commit()
            nav_view.setCheckedItem(R.id.nav_home)
        }
    }

    /**
     * ReadNotificationActivity passes every id as a String ("provider_id" for a chat, "category_id"
     * and "sp_user_id" otherwise); HomeFragment reads Int "cat_id" and "provider_id" and needs the
     * strings "notification_type", "cat_name" and "recurring_type". Without a notification there are
     * no arguments.
     */
    private fun notificationArguments(): Bundle? {
        // A launch without "notification_type" returns null, so HomeFragment gets no arguments.
        val notificationType = intent.getStringExtra("notification_type") ?: return null
        val bundle = Bundle()
        bundle.putString("notification_type", notificationType)
        // A missing or non-numeric id becomes 0. For example, "12" gives 12 and "abc" gives 0.
        bundle.putInt("cat_id", intent.getStringExtra("category_id")?.toIntOrNull() ?: 0)
        // "provider_id" wins when both extras are present. With no "provider_id" and "sp_user_id"
        // = "7", the value is 7.
        bundle.putInt("provider_id",
            (intent.getStringExtra("provider_id") ?: intent.getStringExtra("sp_user_id"))?.toIntOrNull() ?: 0)
        // No notification extra carries a category name, so it is always empty here.
        bundle.putString("cat_name", "")
        bundle.putString("recurring_type", intent.getStringExtra("recurring_type") ?: "")
        // This is passed on as a String and may be null.
        bundle.putString("contact_id", intent.getStringExtra("contact_id"))
        return bundle
    }

    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        drawer_layout.closeDrawer(GravityCompat.START)
        val fragment: Fragment = when (item.itemId) {
            R.id.nav_my_service_requests -> MyServiceRequestsHomeFragment()
            R.id.nav_chat_history -> ChatHistoryFragment()
            R.id.nav_notification -> NotificationFragment()
            R.id.nav_promo_notification -> PromoDiscountFragment()
            R.id.nav_my_profile -> MyProfileFragment()
            R.id.nav_settings -> SettingFragment()
            // Logout leaves the current fragment in place. Returning false keeps the logout item
            // from being shown as selected.
            R.id.nav_logout -> {
                callLogout()
                return false
            }
            else -> HomeFragment()
        }
        // Each top-level screen starts a fresh stack.
        supportFragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
        // The new screen replaces the old one without a back-stack entry, so Back leaves the
        // activity.
        supportFragmentManager.beginTransaction().replace(R.id.frameContainer, fragment).commit()
        return true
    }

    /** The unread notification count of the stored user, on the drawer's notification item. */
    private fun showUnreadCount() {
        // The stored user JSON is parsed again on each call. Before any login the count is unset,
        // which shows up as no badge.
        val count = GarsanixApplication.getLoggedInUser(GarsanixApplication.pref).unread_notification_cnt
        // The menu item's action view must be a TextView, or this cast throws. A count of 3 shows
        // "3"; a count of 0 hides the badge.
        val badge = nav_view.menu.findItem(R.id.nav_notification).actionView as TextView
        badge.text = count.toString()
        badge.visibility = if (count > 0) View.VISIBLE else View.GONE
    }

    private fun callLogout() {
        // When offline, no request is made and only a snackbar appears.
        if (Connectivity.isConnected(this)) {
            GarsanixUtils.showProgressDialog(this, true)
            // The request runs on the io scheduler and the results come back on the main thread,
            // where the dialog and views are touched.
            APIServices().getApiInterface().logout().subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ result ->
                    GarsanixUtils.dismissProgressDialog()
                    // Only status 200 counts as success. Any other status shows the server's
                    // message and keeps the user logged in.
                    if (result.status == 200) {
                        // Only the is_login flag is cleared; the stored user JSON stays in
                        // "pref_user".
                        FirebaseHelper.setOnlineStatus(0)
                        GarsanixApplication.pref.edit().putBoolean("is_login", false).apply()
                        // NEW_TASK together with CLEAR_TASK drops every activity in the task
                        // before LoginActivity starts. The "activity" extra tells LoginActivity it
                        // came from here.
                        startActivity(
                            Intent(this, LoginActivity::class.java).putExtra("activity", "home_activity")
                                .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
                        )
                        finish()
                    } else {
                        GarsanixUtils.showSnackBar(result.message, this)
                    }
                }, { error ->
                    GarsanixUtils.dismissProgressDialog()
                    // A network or parse failure lands here, not in the status branch above.
                    Log.e("API error", error.toString())
                    GarsanixUtils.showSnackBar(GarsanixUtils.getString(this, getString(R.string.something_went_wrong)), this)
                })
        } else {
            GarsanixUtils.showSnackBar(GarsanixUtils.getString(this, getString(R.string.err_network_response)), this)
        }
    }

    @Subscribe
    fun message(activityFragmentMessage: Events.FragmentActivityMessage) {
        // Messages are matched against resource strings, and any other message is ignored.
        if (activityFragmentMessage.message == getString(R.string.success_read_msg)) {
            showUnreadCount()
        } else if (activityFragmentMessage.message == getString(R.string.refresh_language)) {
            // recreate() brings back a saved state, so onCreate translates the titles again but
            // does not add a second HomeFragment.
            recreate()
        }
    }

    override fun onBackPressed() {
        // When the drawer is open, Back only closes it.
        if (drawer_layout.isDrawerOpen(GravityCompat.START)) {
            drawer_layout.closeDrawer(GravityCompat.START)
        } else {
            super.onBackPressed()
        }
    }

    // The super calls hand the results on to the fragments that asked.
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Without this, the bus would keep delivering events to a destroyed activity.
        GlobalBus.getBus().unregister(this)
    }
}
