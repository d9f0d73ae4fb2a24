package com.garsanix.user.database_handler

import android.app.Activity
import com.facebook.soloader.SoLoader
import com.garsanix.user.GarsanixApplication
import com.garsanix.user.utils.GarsanixUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TranslationStoreTest {
    companion object {
        @BeforeClass @JvmStatic fun noNativeLibs() = SoLoader.setInTestMode()
    }

    @Test fun storedTranslationIsShownOnlyInSpanish() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val db = AppDatabase.getAppDatabase(activity)
        assertNull(DBLanguageSync.fetchDataAt(db, "Settings"))
        DBLanguageSync.insertData(db, LanguageEntity("Settings", "Ajustes"))

        GarsanixApplication.pref.edit().putString("locale_lang", "es").commit()
        assertEquals("Ajustes", GarsanixUtils.getString(activity, "Settings"))
        assertEquals("Home", GarsanixUtils.getString(activity, "Home"))
        GarsanixApplication.pref.edit().putString("locale_lang", "en").commit()
        assertEquals("Settings", GarsanixUtils.getString(activity, "Settings"))
    }
}
