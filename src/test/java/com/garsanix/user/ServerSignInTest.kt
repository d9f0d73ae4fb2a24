package com.garsanix.user

import com.facebook.soloader.SoLoader
import com.garsanix.server.GarsanixServer
import com.garsanix.user.activities.LoginActivity
import com.garsanix.user.models.SignUpModelData
import com.garsanix.user.retrofit.APIServices
import okhttp3.MultipartBody
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import retrofit2.HttpException

/** The app's own APIServices against the backend stand-in (stubs/server). */
@RunWith(RobolectricTestRunner::class)
class ServerSignInTest {
    companion object {
        @BeforeClass @JvmStatic fun noNativeLibs() = SoLoader.setInTestMode()
    }

    private val server = GarsanixServer()
    private val app get() = RuntimeEnvironment.getApplication()

    @Before fun start() {
        server.start()
        System.setProperty("garsanix.base_url", server.baseUrl)
    }

    @After fun stop() = server.stop()

    private fun api() = APIServices().apiInterface

    /** Sign-up as SignUpActivity and OTPVerificationActivity do it: OTP by email, verify it, then the multipart call. */
    private fun signUp(): SignUpModelData {
        assertEquals(200, api().getOTP(hashMapOf("otp_via" to "email", "email" to "ann@example.com")).blockingFirst().status)
        val verify = hashMapOf("signupotp" to "1", "otp_via" to "email", "email" to "ann@example.com", "otp" to "000000")
        assertEquals(400, api().verifyOTP(verify).blockingFirst().status)
        verify["otp"] = server.lastOtp("ann@example.com")!!
        assertEquals(200, api().verifyOTP(verify).blockingFirst().status)
        val body = MultipartBody.Builder().setType(MultipartBody.FORM)
        mapOf("first_name" to "Ann", "last_name" to "Lee", "email" to "ann@example.com", "country_code" to "+1",
            "phone" to "5125550199", "password" to "secret1", "device_type" to "android", "device_token" to "t",
            "country" to "United States", "state" to "Texas", "currency_code" to "USD", "currency_symbol" to "$",
            "u_country_code" to "US").forEach { (k, v) -> body.addFormDataPart(k, v) }
        val signedUp = api().signup(body.build()).blockingFirst()
        assertEquals(200, signedUp.status)
        assertEquals("1", signedUp.data.is_verified)
        return signedUp.data
    }

    @Test fun signUpThenLogInWithTheRightPasswordOnly() {
        signUp()
        val login = hashMapOf("email" to "ann@example.com", "password" to "wrong", "device_type" to "android", "device_token" to "t")
        assertEquals(400, api().login(login).blockingFirst().status)
        login["password"] = "secret1"
        val loggedIn = api().login(login).blockingFirst()
        assertEquals(200, loggedIn.status)
        GarsanixApplication.loginUser(loggedIn.data, GarsanixApplication.pref, true)
        assertEquals("Lee", api().getProfile().blockingFirst().data.last_name)
    }

    @Test fun staleTokenGets401AndTheAppLogsOut() {
        GarsanixApplication.loginUser(signUp(), GarsanixApplication.pref, true)
        assertEquals(200, api().logout().blockingFirst().status)
        assertEquals(401, assertThrows(HttpException::class.java) { api().getProfile().blockingFirst() }.code())
        assertFalse(GarsanixApplication.isLogin())
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(LoginActivity::class.java.name, intent.component!!.className)
        assertEquals("logout", intent.getStringExtra("intent_key"))
    }

    @Test fun providerAcceptingARequestNotifiesTheUser() {
        GarsanixApplication.loginUser(signUp(), GarsanixApplication.pref, true)
        val request = hashMapOf("sp_user_id" to "101", "type" to "request", "category_id" to "11", "rate" to "22.0",
            "recurring_type" to "non_recurring")
        val id = api().makerequesttosp(request).blockingFirst().data.request_id
        assertEquals(400, api().makerequesttosp(request).blockingFirst().status)
        server.setRequestStatus(id, "accepted")
        val upcoming = api().getRequests("upcoming", 0, "non_recurring").blockingFirst().data.list.single()
        assertEquals(app.getString(R.string.not_started), upcoming.task_status)
        val notice = api().getnotificationlistforuser(0).blockingFirst().data.list.single()
        assertEquals(app.getString(R.string.request_accepted), notice.extra_params.notification_for)
        assertEquals(app.getString(R.string.unread), notice.read)
    }
}
