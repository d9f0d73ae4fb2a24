package com.garsanix.user

import com.facebook.soloader.SoLoader
import com.garsanix.user.activities.LoginActivity
import com.garsanix.user.models.SignUpModelData
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.BeforeClass
import org.junit.Rule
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

    @get:Rule val backend = TestBackend()
    private val server get() = backend.server
    private val app get() = RuntimeEnvironment.getApplication()

    private fun api() = backend.api()

    /** A wrong OTP is refused before the right one verifies the email. */
    private fun signUp(): SignUpModelData {
        val verify = hashMapOf("signupotp" to "1", "otp_via" to "email", "email" to "bob@example.com", "otp" to "000000")
        assertEquals(200, api().getOTP(hashMapOf("otp_via" to "email", "email" to "bob@example.com")).blockingFirst().status)
        assertEquals(400, api().verifyOTP(verify).blockingFirst().status)
        return backend.signUp()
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
