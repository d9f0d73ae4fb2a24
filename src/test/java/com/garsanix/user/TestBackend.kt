package com.garsanix.user

import com.garsanix.server.Call
import com.garsanix.server.GarsanixServer
import com.garsanix.user.models.SignUpModelData
import com.garsanix.user.retrofit.APIServices
import okhttp3.MultipartBody
import org.junit.Assert.assertEquals
import org.greenrobot.eventbus.EventBus
import org.junit.rules.ExternalResource
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Semaphore

/**
 * What the tests share: the backend stand-in on a free localhost port with the app pointed at it, and
 * a user signed up through the app's own API calls, as SignUpActivity and OTPVerificationActivity make them.
 */
class TestBackend : ExternalResource() {
    val server = GarsanixServer()

    override fun before() {
        server.start()
        System.setProperty("garsanix.base_url", server.baseUrl)
        // EventBus's default bus outlives a test, and the activities and fragments of earlier tests stay registered
        // on it (Robolectric destroys none): each test gets a fresh one.
        EventBus::class.java.getDeclaredField("defaultInstance").apply { isAccessible = true }.set(null, null)
    }

    override fun after() = server.stop()

    fun api() = APIServices().apiInterface

    /**
     * Follows the app's order: ask for an email OTP, verify it with signupotp "1", then send the
     * multipart sign-up form.
     */
    fun signUp(email: String = "ann@example.com", password: String = "secret1"): SignUpModelData {
        assertEquals(200, api().getOTP(hashMapOf("otp_via" to "email", "email" to email)).blockingFirst().status)
        // The OTP is read back from the server, which records the last one it sent to this email.
        val verify = hashMapOf("signupotp" to "1", "otp_via" to "email", "email" to email, "otp" to server.lastOtp(email)!!)
        assertEquals(200, api().verifyOTP(verify).blockingFirst().status)
        val body = MultipartBody.Builder().setType(MultipartBody.FORM)
        mapOf("first_name" to "Ann", "last_name" to "Lee", "email" to email, "country_code" to "+1",
            "phone" to "5125550199", "password" to password, "device_type" to "android", "device_token" to "t",
            "country" to "United States", "state" to "Texas", "currency_code" to "USD", "currency_symbol" to "$",
            "u_country_code" to "US").forEach { (k, v) -> body.addFormDataPart(k, v) }
        val signedUp = api().signup(body.build()).blockingFirst()
        assertEquals(200, signedUp.status)
        return signedUp.data
    }

    /** Signs a user up and stores it as the logged-in user, as the app does after login. */
    fun loggedIn(email: String = "ann@example.com"): SignUpModelData =
        signUp(email).also { GarsanixApplication.loginUser(it, GarsanixApplication.pref, true) }

    /**
     * Counts answers that held routes have finished. It is released in finally, so an answer that
     * throws still counts.
     */
    private val answered = Semaphore(0)

    /** Holds the server's answers to [path] (given by [answer]) until [release]. */
    fun hold(path: String, answer: (Call) -> Map<String, Any?> = server.routes[path]!!.run): CountDownLatch {
        val gate = CountDownLatch(1)
        val route = server.routes[path]!!
        // Replaces the route for good. Every request waits on the same gate on the server's
        // thread, and once it is open later requests pass straight through.
        server.route(route.method, path, route.auth) { c -> gate.await(); try { answer(c) } finally { answered.release() } }
        return gate
    }

    /** Lets the held answer arrive; an error RxJava could hand to no one (a crash on a device) fails the test. */
    fun release(gate: CountDownLatch) = rxErrors {
        gate.countDown()
        // Waits until one held answer has finished before letting the main looper deliver it.
        waitFor("the answer") { answered.tryAcquire() }
        settle()
    }.firstOrNull()?.let { throw it }
}
