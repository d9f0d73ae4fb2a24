/*
 * Checks which headers the client built by APIServices puts on a request. Each test points the
 * client at a local MockWebServer and reads back the one request it makes. A guest call carries
 * the API key, the user type and English, but no access token. After a login and a choice of
 * Spanish in the preferences, the call carries that user's token, its id and the Spanish value.
 */
package com.garsanix.user.retrofit

import com.facebook.soloader.SoLoader
import com.garsanix.user.GarsanixApplication
import com.garsanix.user.models.SignUpModelData
import com.google.gson.Gson
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class APIServicesTest {
    companion object {
        /**
         * Test mode is set once for the class, before any test runs, so SoLoader loads no native
         * library on the JVM.
         */
        @BeforeClass @JvmStatic fun noNativeLibs() = SoLoader.setInTestMode()
    }

    private val server = MockWebServer()

    @Before fun start() {
        server.start()
        // A fresh server runs for each test, and its address is set before the test builds
        // APIServices.
        System.setProperty("garsanix.base_url", server.url("/").toString())
        // Each test makes one call, so one queued reply is enough.
        server.enqueue(MockResponse().setBody("""{"status":200,"message":"ok","data":[]}"""))
    }

    @After fun stop() = server.shutdown()

    @Test fun guestSendsApiKeyAndLanguageButNoToken() {
        APIServices().apiInterface.getCategory().blockingFirst()
        // The call has already finished, so the recorded request is waiting and takeRequest
        // returns at once.
        val request = server.takeRequest()
        assertEquals(RequestParameters.H_XAPI_KEY, request.getHeader(RequestParameters.X_API))
        assertEquals(RequestParameters.USER_TYPE_USER, request.getHeader(RequestParameters.USER_TYPE))
        assertEquals(RequestParameters.ENGLISH_LANG, request.getHeader(RequestParameters.LANGUAGE))
        // Robolectric gives each test a fresh application, so the login in the other test does not
        // carry over into this one.
        assertNull(request.getHeader(RequestParameters.ACCESS_TOKEN))
    }

    @Test fun loggedInUserSendsItsTokenIdAndSpanish() {
        val user = Gson().fromJson("""{"id":7,"access_token":"tok-7","is_verified":"1"}""", SignUpModelData::class.java)
        GarsanixApplication.loginUser(user, GarsanixApplication.pref, true)
        GarsanixApplication.pref.edit().putString("locale_lang", "es").commit()
        APIServices().apiInterface.getCategory().blockingFirst()
        val request = server.takeRequest()
        assertEquals("tok-7", request.getHeader(RequestParameters.ACCESS_TOKEN))
        assertEquals("7", request.getHeader(RequestParameters.ID))
        assertEquals(RequestParameters.SPANISH_LANG, request.getHeader(RequestParameters.LANGUAGE))
    }
}
