package com.garsanix.user

import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import com.facebook.drawee.backends.pipeline.Fresco
import com.garsanix.user.activities.LoginActivity
import com.garsanix.user.models.SignUpModelData
import com.garsanix.user.models.UserCurrencyData
import com.google.gson.Gson

/**
 * Holds the "pref_user" preferences and the logged-in user stored in them. Callers read some values
 * both as properties and as functions, so each of those has both forms.
 */
class GarsanixApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        // Both lateinit companion members are assigned here, before any screen runs. Reading
        // either one earlier throws UninitializedPropertyAccessException.
        instance = this
        pref = getSharedPreferences("pref_user", Context.MODE_PRIVATE)
        Fresco.initialize(this)
    }

    companion object {
        private lateinit var instance: GarsanixApplication

        /**
         * The property getter would compile to getPref() on the JVM and clash with the function
         * below, so it is renamed.
         */
        @get:JvmName("prefValue")
        lateinit var pref: SharedPreferences

        fun getPref(): SharedPreferences = pref

        fun applicationContext(): Context = instance

        /** The stored user; before any login every field is unset. */
        fun getLoggedInUser(pref: SharedPreferences): SignUpModelData =
            Gson().fromJson(pref.getString("user_data", null) ?: "{}", SignUpModelData::class.java)

        fun loginUser(user: SignUpModelData, pref: SharedPreferences, isLogin: Boolean) {
            // apply() writes to disk in the background, but the in-memory values change at once.
            // Readers in the same process see the new user immediately.
            pref.edit().putString("user_data", Gson().toJson(user)).putBoolean("is_login", isLogin).apply()
        }

        /**
         * Renamed for the same reason, so it does not clash with getSelectedLang().
         */
        @get:JvmName("selectedLangValue")
        val selectedLang: String?
            get() = pref.getString("locale_lang", null)

        fun getSelectedLang(): String? = selectedLang

        /**
         * Only the exact string "1" counts. Before any login the field is unset, so this is false.
         */
        val isVerified: Boolean
            get() = getLoggedInUser(pref).is_verified == "1"

        /**
         * A Boolean property named isLogin gets a JVM getter isLogin(), which would clash with the
         * function below.
         */
        @get:JvmName("isLoginValue")
        val isLogin: Boolean
            get() = pref.getBoolean("is_login", false)

        fun isLogin(): Boolean = isLogin

        @get:JvmName("isLogoffValue")
        val isLogoff: Boolean
            get() = pref.getBoolean("is_log_off", false)

        fun isLogoff(): Boolean = isLogoff

        fun getCurrencyData(pref: SharedPreferences): UserCurrencyData =
            Gson().fromJson(pref.getString("currency_data", null) ?: "{}", UserCurrencyData::class.java)

        fun setCurrencyData(data: UserCurrencyData, pref: SharedPreferences) {
            pref.edit().putString("currency_data", Gson().toJson(data)).apply()
        }

        /**
         * A missing token reads as "" rather than null.
         */
        fun googleAccessToken(): String = pref.getString("GOOGLE_ACCESS_TOKEN", "") ?: ""

        fun checkUserIsViaSignUp(): Boolean = pref.getBoolean("check_user_via_signup", false)

        fun checkLocationDetails(): Boolean = pref.getBoolean("check_location_data_exist", false)

        /**
         * The server refused the access token (HTTP 401): the session ends and the login screen
         * says so. The stored user stays, since the login screen still marks it offline.
         */
        fun logoutFromApp(ctx: Context) {
            // Only the login flag is cleared; user_data is kept.
            pref.edit().putBoolean("is_login", false).apply()
            // NEW_TASK is needed because ctx may not be an Activity. CLEAR_TASK removes the old
            // screens, so Back cannot return to them.
            ctx.startActivity(
                Intent(ctx, LoginActivity::class.java).putExtra("intent_key", "logout")
                    .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            )
        }

        /** The server forbade the call (HTTP 403): the session ends the same way. */
        fun logoutFromApp2(ctx: Context) = logoutFromApp(ctx)
    }
}
