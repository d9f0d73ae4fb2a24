/*
 * Exercises the profile screens through HomeActivity with TestBackend. openProfile reaches
 * MyProfileFragment from the drawer. openEditor continues through the verification dialog with
 * password "secret1" to EditProfileFragment. Tests compare the fields with the user's server
 * record and with the Firebase node "USERSDETAILS/CUSTOMER/<id>". They also change the activity's
 * lifecycle or pop the editor while a call is in flight. Camera and OTP results are handed back to
 * HomeActivity by hand through Robolectric shadows.
 */
package com.garsanix.user

import android.Manifest
import android.app.Activity
import android.provider.MediaStore
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.facebook.soloader.SoLoader
import com.garsanix.user.activities.HomeActivity
import com.garsanix.user.activities.OTPEmailTextVerificationActivity
import com.garsanix.user.firebasedb.firebasemodels.FirebaseCustomerModel
import com.garsanix.user.fragments.EditProfileFragment
import com.garsanix.user.fragments.MyProfileFragment
import com.garsanix.user.utils.MediaHelper
import com.google.android.material.navigation.NavigationView
import com.theartofdev.edmodo.cropper.CropImageActivity
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowEnvironment
import java.io.File

/** Job 20: the profile from the server, its verification by password or by OTP, and the edit that reaches the server. */
@RunWith(RobolectricTestRunner::class)
class ProfileJobsTest {
    companion object {
        /**
         * Puts SoLoader in test mode once for the class, so native libraries are not loaded on the
         * JVM.
         */
        @BeforeClass @JvmStatic fun noNativeLibs() = SoLoader.setInTestMode()
    }

    /**
     * A new TestBackend instance for each test method, since JUnit creates a new test instance per
     * test.
     */
    @get:Rule val backend = TestBackend()
    private val server get() = backend.server

    /**
     * Returns the activity together with the profile's root view, so callers can read fields and
     * also find later fragments.
     */
    private fun openProfile(): Pair<HomeActivity, View> {
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        home.findViewById<NavigationView>(R.id.nav_view).menu.performIdentifierAction(R.id.nav_my_profile, 0)
        return home to await { home.shown<MyProfileFragment>() }.requireView()
    }

    @Test fun passwordVerificationOpensTheEditorWhoseChangesReachTheServer() {
        val me = backend.loggedIn()
        val (home, profile) = openProfile()
        // The profile is filled in asynchronously, so the test waits for the phone number before
        // reading name and email.
        waitFor { profile.text(R.id.tv_phone) == "+15125550199" }
        assertEquals("Ann Lee", profile.text(R.id.tv_user_name))
        assertEquals("ann@example.com", profile.text(R.id.tv_email_id))

        profile.findViewById<View>(R.id.btn_edit_profile).performClick()
        val verification = ShadowDialog.getLatestDialog()
        val password = verification.findViewById<EditText>(R.id.et_current_pass)
        // A wrong password leaves the same dialog open with an error on the field, so the same
        // views are reused for the second try.
        password.setText("wrong")
        verification.findViewById<View>(R.id.txt_verification).performClick()
        waitFor { password.error == "Incorrect password" }
        password.setText("secret1")
        verification.findViewById<View>(R.id.txt_verification).performClick()

        val editor = await { home.shown<EditProfileFragment>() }.requireView()
        assertEquals("Ann", editor.text(R.id.et_first_name))
        editor.findViewById<EditText>(R.id.et_first_name).setText("Anna")
        // The number is typed without the +1 prefix, and the server stores exactly "5125550100".
        editor.findViewById<EditText>(R.id.et_mobile_no).setText("5125550100")
        editor.findViewById<View>(R.id.btn_update).performClick()
        assertEquals("Profile updated successfully", alertText())
        assertEquals("Anna", server.users[me.id]!!.firstName)
        assertEquals("5125550100", server.users[me.id]!!.phone)
        // The Firebase node holds first and last name joined, so changing the first name to "Anna"
        // gives "Anna Lee".
        assertEquals("Anna Lee", firebase("USERSDETAILS/CUSTOMER/${me.id}").getValue(FirebaseCustomerModel::class.java)!!.name)

        // The editor closes only after the success alert's OK is pressed, and the profile is then
        // shown again with the new name.
        pressOk()
        waitFor { home.shown<EditProfileFragment>() == null }
        val updated = await { home.shown<MyProfileFragment>() }.requireView()
        assertEquals("Anna Lee", updated.text(R.id.tv_user_name))
    }

    /** The app sent to the background while the password is checked shows the editor once it is back. */
    @Test fun aPasswordCheckedInTheBackgroundOpensTheEditorOnReturn() {
        backend.loggedIn()
        val screen = Robolectric.buildActivity(HomeActivity::class.java).setup()
        val home = screen.get()
        home.findViewById<NavigationView>(R.id.nav_view).menu.performIdentifierAction(R.id.nav_my_profile, 0)
        await { home.shown<MyProfileFragment>() }.requireView().findViewById<View>(R.id.btn_edit_profile).performClick()
        val verification = ShadowDialog.getLatestDialog()
        verification.findViewById<EditText>(R.id.et_current_pass).setText("secret1")
        verification.findViewById<View>(R.id.txt_verification).performClick()
        // The activity is paused and stopped after the password is sent but before its answer
        // arrives.
        screen.pause().stop()
        // The dialog is dismissed while the activity is stopped. The label names what is being
        // waited for.
        waitFor("the answer") { !verification.isShowing }
        // Only after start and resume is the editor expected to appear.
        screen.start().resume()
        await { home.shown<EditProfileFragment>() }
    }

    /** The user leaves the editor while the update is in flight: the answer is still stored, and nothing breaks. */
    @Test fun leavingTheEditorBeforeTheUpdateAnswers() {
        val me = backend.loggedIn()
        val (home, editor) = openEditor()
        editor.findViewById<EditText>(R.id.et_first_name).setText("Anna")
        editor.findViewById<View>(R.id.btn_update).performClick()
        // popBackStackImmediate removes the editor synchronously, before the update's answer
        // arrives.
        home.supportFragmentManager.popBackStackImmediate()
        // The user stored in preferences still gets the new first name after the editor is gone.
        waitFor { GarsanixApplication.getLoggedInUser(GarsanixApplication.pref).first_name == "Anna" }
        assertEquals("Anna Lee", firebase("USERSDETAILS/CUSTOMER/${me.id}").getValue(FirebaseCustomerModel::class.java)!!.name)
    }

    /** A new photo is picked and cropped; its S3 upload can't be made here, so the profile stays unchanged on the server. */
    @Test fun aNewPhotoIsCroppedThenItsUploadFailsOffline() {
        val me = backend.loggedIn()
        val (home, profile) = openProfile()
        profile.findViewById<View>(R.id.btn_edit_profile).performClick()
        ShadowDialog.getLatestDialog().apply { findViewById<EditText>(R.id.et_current_pass).setText("secret1") }
            .findViewById<View>(R.id.txt_verification).performClick()
        val editor = await { home.shown<EditProfileFragment>() }.requireView()

        home.pickAndCropPhoto(editor.findViewById(R.id.sdv_profile))

        editor.findViewById<View>(R.id.btn_update).performClick()
        // The update reports an upload error instead of success.
        assertEquals("Image upload error", alertText())
        // The server record's image is still empty, so no partial update was made.
        assertEquals("", server.users[me.id]!!.image)
    }

    /** The camera writes the photo to the file it was given and answers with no intent: the photo goes to the cropper. */
    @Test fun aCameraPhotoGoesToTheCropper() {
        backend.loggedIn()
        val (home, editor) = openEditor()
        // Storage permissions are granted up front, so choosing the camera option leads to a
        // camera intent.
        shadowOf(app()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // MediaHelper fixed its folder when first loaded, maybe in an earlier test's storage: the camera's storage is that one.
        ShadowEnvironment.setExternalStorageDirectory(File(MediaHelper.IMAGE_STORAGE_DIR).parentFile!!.parentFile!!.toPath())
        editor.findViewById<View>(R.id.sdv_profile).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 0, 0)
        val camera = nextStarted { it.action == MediaStore.ACTION_IMAGE_CAPTURE }
        // A null data intent, as a camera that wrote to its output file returns. The app must then
        // use the file it chose, not the result intent.
        shadowOf(home).receiveResult(camera, Activity.RESULT_OK, null)
        nextStarted(CropImageActivity::class.java)
    }

    /**
     * Uses the correct password on the first try, so it opens the editor without the error path.
     */
    private fun openEditor(): Pair<HomeActivity, View> {
        val (home, profile) = openProfile()
        profile.findViewById<View>(R.id.btn_edit_profile).performClick()
        ShadowDialog.getLatestDialog().apply { findViewById<EditText>(R.id.et_current_pass).setText("secret1") }
            .findViewById<View>(R.id.txt_verification).performClick()
        return home to await { home.shown<EditProfileFragment>() }.requireView()
    }

    /** A user who signed up through Facebook or Google has no password: an email OTP opens the editor. */
    @Test fun aSocialUserVerifiesByEmailOtp() {
        val me = backend.loggedIn()
        // The user is saved again with social_signup set to 1, so the verification dialog offers
        // the email option for a user without a password.
        GarsanixApplication.loginUser(me.apply { social_signup = 1 }, GarsanixApplication.pref, true)
        val (home, profile) = openProfile()
        profile.findViewById<View>(R.id.btn_edit_profile).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.tv_email).performClick()

        val otpIntent = nextStarted(OTPEmailTextVerificationActivity::class.java)
        // The "activity" extra tells the OTP screen which flow called it.
        assertEquals("edit_profile", otpIntent.getStringExtra("activity"))
        val otp = Robolectric.buildActivity(OTPEmailTextVerificationActivity::class.java, otpIntent).setup().get()
        // Dismisses the alert the OTP screen shows when opened, before its views are read.
        pressOk()
        assertEquals("ann@example.com", otp.findViewById<TextView>(R.id.txt_email_id).text.toString())
        // The code typed in is the last one the server generated for this email.
        otp.findViewById<EditText>(R.id.txt_pin_entry).setText(server.lastOtp("ann@example.com"))
        otp.findViewById<View>(R.id.btn_submit).performClick()
        waitFor { otp.isFinishing }
        // The OTP activity was built on its own, so its result code and intent are handed to home
        // by hand, matched to the intent home started.
        shadowOf(home).receiveResult(otpIntent, shadowOf(otp).resultCode, shadowOf(otp).resultIntent)
        assertEquals(Activity.RESULT_OK, shadowOf(otp).resultCode)
        assertEquals("ann@example.com", await { home.shown<EditProfileFragment>() }.requireView().text(R.id.et_email_id))
    }
}
