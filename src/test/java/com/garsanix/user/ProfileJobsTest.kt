package com.garsanix.user

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.view.ViewGroup
import com.theartofdev.edmodo.cropper.CropImageActivity
import org.robolectric.RuntimeEnvironment
import java.io.File
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import com.facebook.soloader.SoLoader
import com.garsanix.user.activities.HomeActivity
import com.garsanix.user.activities.OTPEmailTextVerificationActivity
import com.garsanix.user.firebasedb.firebasemodels.FirebaseCustomerModel
import com.garsanix.user.fragments.EditProfileFragment
import com.garsanix.user.fragments.MyProfileFragment
import com.google.android.material.navigation.NavigationView
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper

/** Job 20: the profile from the server, its verification by password or by OTP, and the edit that reaches the server. */
@RunWith(RobolectricTestRunner::class)
class ProfileJobsTest {
    companion object {
        @BeforeClass @JvmStatic fun noNativeLibs() = SoLoader.setInTestMode()
    }

    @get:Rule val backend = TestBackend()
    private val server get() = backend.server

    private fun openProfile(): Pair<HomeActivity, View> {
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        home.findViewById<NavigationView>(R.id.nav_view).menu.performIdentifierAction(R.id.nav_my_profile, 0)
        return home to await { home.shown<MyProfileFragment>() }.requireView()
    }

    @Test fun passwordVerificationOpensTheEditorWhoseChangesReachTheServer() {
        val me = backend.loggedIn()
        val (home, profile) = openProfile()
        until { profile.text(R.id.tv_phone) == "+15125550199" }
        assertEquals("Ann Lee", profile.text(R.id.tv_user_name))
        assertEquals("ann@example.com", profile.text(R.id.tv_email_id))

        profile.findViewById<View>(R.id.btn_edit_profile).performClick()
        val verification = ShadowDialog.getLatestDialog()
        val password = verification.findViewById<EditText>(R.id.et_current_pass)
        password.setText("wrong")
        verification.findViewById<View>(R.id.txt_verification).performClick()
        until { password.error == "Incorrect password" }
        password.setText("secret1")
        verification.findViewById<View>(R.id.txt_verification).performClick()

        val editor = await { home.shown<EditProfileFragment>() }.requireView()
        assertEquals("Ann", editor.text(R.id.et_first_name))
        editor.findViewById<EditText>(R.id.et_first_name).setText("Anna")
        editor.findViewById<EditText>(R.id.et_mobile_no).setText("5125550100")
        editor.findViewById<View>(R.id.btn_update).performClick()
        val done = await { alert() }
        assertEquals("Profile updated successfully", done.findViewById<TextView>(android.R.id.message)!!.text)
        assertEquals("Anna", server.users[me.id]!!.firstName)
        assertEquals("5125550100", server.users[me.id]!!.phone)
        assertEquals("Anna Lee", firebase("USERSDETAILS/CUSTOMER/${me.id}").getValue(FirebaseCustomerModel::class.java)!!.name)

        done.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        until { home.shown<EditProfileFragment>() == null }
        val updated = await { home.shown<MyProfileFragment>() }.requireView()
        assertEquals("Anna Lee", updated.text(R.id.tv_user_name))
    }

    /** A new photo is picked and cropped; its S3 upload can't be made here, so the profile stays unchanged on the server. */
    @Test fun aNewPhotoIsCroppedThenItsUploadFailsOffline() {
        val me = backend.loggedIn()
        val (home, profile) = openProfile()
        profile.findViewById<View>(R.id.btn_edit_profile).performClick()
        ShadowDialog.getLatestDialog().apply { findViewById<EditText>(R.id.et_current_pass).setText("secret1") }
            .findViewById<View>(R.id.txt_verification).performClick()
        val editor = await { home.shown<EditProfileFragment>() }.requireView()

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        editor.findViewById<View>(R.id.sdv_profile).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 1, 1)
        val pick = home.started { it.action == Intent.ACTION_PICK }
        val picked = File(home.cacheDir, "me.png")
        picked.outputStream().use { Bitmap.createBitmap(90, 120, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        shadowOf(home).receiveResult(pick, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked)))
        val cropIntent = home.started(CropImageActivity::class.java)
        val crop = Robolectric.buildActivity(CropImageActivity::class.java, cropIntent).setup().get()
        (((crop.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup).getChildAt(1)) as ViewGroup).getChildAt(1).performClick()
        shadowOf(home).receiveResult(cropIntent, shadowOf(crop).resultCode, shadowOf(crop).resultIntent)

        editor.findViewById<View>(R.id.btn_update).performClick()
        until { alert()?.findViewById<TextView>(android.R.id.message)?.text == "Image upload error" }
        assertEquals("", server.users[me.id]!!.image)
    }

    /** A user who signed up through Facebook or Google has no password: an email OTP opens the editor. */
    @Test fun aSocialUserVerifiesByEmailOtp() {
        val me = backend.loggedIn()
        GarsanixApplication.loginUser(me.apply { social_signup = 1 }, GarsanixApplication.pref, true)
        val (home, profile) = openProfile()
        profile.findViewById<View>(R.id.btn_edit_profile).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.tv_email).performClick()

        val otpIntent = home.started(OTPEmailTextVerificationActivity::class.java)
        assertEquals("edit_profile", otpIntent.getStringExtra("activity"))
        val otp = Robolectric.buildActivity(OTPEmailTextVerificationActivity::class.java, otpIntent).setup().get()
        await { alert() }.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertEquals("ann@example.com", otp.findViewById<TextView>(R.id.txt_email_id).text.toString())
        otp.findViewById<EditText>(R.id.txt_pin_entry).setText(server.lastOtp("ann@example.com"))
        otp.findViewById<View>(R.id.btn_submit).performClick()
        until { otp.isFinishing }
        shadowOf(home).receiveResult(otpIntent, shadowOf(otp).resultCode, shadowOf(otp).resultIntent)
        assertEquals(Activity.RESULT_OK, shadowOf(otp).resultCode)
        assertEquals("ann@example.com", await { home.shown<EditProfileFragment>() }.requireView().text(R.id.et_email_id))
    }
}

private fun firebase(path: String): DataSnapshot {
    var snapshot: DataSnapshot? = null
    FirebaseDatabase.getInstance().reference.child(path).addListenerForSingleValueEvent(object : ValueEventListener {
        override fun onDataChange(data: DataSnapshot) { snapshot = data }
        override fun onCancelled(error: DatabaseError) {}
    })
    return await { snapshot }
}

private fun alert(): AlertDialog? = ShadowDialog.getShownDialogs().lastOrNull { it is AlertDialog && it.isShowing } as AlertDialog?

private inline fun <reified T : Fragment> HomeActivity.shown(): T? =
    supportFragmentManager.fragments.filterIsInstance<T>().lastOrNull()?.takeIf { it.view != null }

private fun View.text(id: Int): String = findViewById<TextView>(id).text.toString()

private fun until(ok: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (true) {
        ShadowLooper.idleMainLooper()
        if (ok()) return
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(20)
    }
}

private fun <T> await(get: () -> T?): T {
    var value: T? = null
    until { get().also { value = it } != null }
    return value!!
}

/** The next activity started from [this] that [matches], skipping others (such as Robolectric's permission screen). */
private fun android.app.Activity.started(matches: (android.content.Intent) -> Boolean): android.content.Intent =
    await { generateSequence { shadowOf(this).nextStartedActivity }.firstOrNull(matches) }

private fun android.app.Activity.started(cls: Class<*>) = started { it.component?.className == cls.name }
