package com.garsanix.user

import com.facebook.soloader.SoLoader
import com.garsanix.user.models.SignUpModelData
import com.google.gson.Gson
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GarsanixApplicationTest {
    companion object {
        @BeforeClass @JvmStatic fun noNativeLibs() = SoLoader.setInTestMode()
    }

    @Test fun storesTheLoggedInUserAndItsVerification() {
        val pref = GarsanixApplication.pref
        assertFalse(GarsanixApplication.isLogin())
        assertEquals(0, GarsanixApplication.getLoggedInUser(pref).id)
        assertEquals("", GarsanixApplication.getCurrencyData(pref).currency_code)

        val user = Gson().fromJson("""{"id":12,"email":"a@b.co","is_verified":"0"}""", SignUpModelData::class.java)
        GarsanixApplication.loginUser(user, pref, true)
        assertTrue(GarsanixApplication.isLogin)
        assertFalse(GarsanixApplication.isVerified)
        assertEquals("a@b.co", GarsanixApplication.getLoggedInUser(pref).email)

        user.is_verified = "1"
        GarsanixApplication.loginUser(user, pref, true)
        assertTrue(GarsanixApplication.isVerified)
    }
}
