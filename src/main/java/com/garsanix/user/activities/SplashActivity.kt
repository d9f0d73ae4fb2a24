/*
 * Splash screen that prepares app state and then routes the user. If no language is chosen yet, it
 * stores one based on the device locale. It then starts the translation service and logs the
 * signing-certificate hashes. After a 3000 ms timer it sends the user to login, OTP verification
 * or home. Each route finishes the splash so it leaves the back stack.
 */
package com.garsanix.user.activities

import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.util.Base64
import android.util.Log
import android.view.Window
import android.view.WindowManager

import androidx.appcompat.app.AppCompatActivity

import com.garsanix.user.GarsanixApplication
import com.garsanix.user.R
import com.garsanix.user.utils.LangTranService

import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.Locale
import java.util.Timer
import java.util.TimerTask

class SplashActivity : AppCompatActivity() {
    /**
     * Delay in milliseconds before startApp runs.
     */
    private var mCountTime: Long = 3000L // 3 seconds

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        this.window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)
        setContentView(R.layout.activity_splash)

        // Only when no language was chosen: a Spanish device locale stores "es", and any other,
        // such as "fr", stores "en".
        if (GarsanixApplication.selectedLang == null) {
            if (Locale.getDefault().language == "es") {
                GarsanixApplication.pref.edit().putString("locale_lang", "es").apply()
            } else {
                GarsanixApplication.pref.edit().putString("locale_lang", "en").apply()
            }
        }

        // Stores the Spanish translations in the background; a run skips strings already stored
        startService(Intent(this, LangTranService::class.java))

        printHashKey()

        // TimerTask runs on the Timer's own background thread, so startApp is called from there
        // once the delay elapses.
        Timer().schedule(object : TimerTask() {
            override fun run() {
                startApp()
            }
        }, mCountTime)
    }

    /** Route the user according to login, verification and log-off state */
    private fun startApp() {
        // Not logged in goes to login. Logged in but unverified goes to OTP with activity
        // "signup_activity". Verified but logged off goes to login, and everything else goes home.
        if (GarsanixApplication.isLogin) {
            if (GarsanixApplication.isVerified) {
                if (GarsanixApplication.isLogoff) {
                    openLoginActivity()
                } else {
                    openHomeActivity()
                }
            } else {
                startActivity(Intent(this, OTPVerificationActivity::class.java)
                    .putExtra("activity", "signup_activity")
                )
                finish()
            }
        } else {
            startActivity(Intent(this, LoginActivity::class.java))
            finish()
        }
    }

    /** print HashKey */
    private fun printHashKey() {
        try {
            // For each signing certificate, its SHA digest is Base64-encoded and logged at info
            // level. Any exception is caught and logged so startup continues.
            val info = packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES)
            for (signature in info.signatures) {
                val md = MessageDigest.getInstance("SHA")
                md.update(signature.toByteArray())
                val hashKey = String(Base64.encode(md.digest(), Base64.DEFAULT))
                Log.i("", "printHashKey() Hash Key: $hashKey")
            }
        } catch (e: NoSuchAlgorithmException) {
            Log.e("", "printHashKey()", e)
        } catch (e: Exception) {
            Log.e("", "printHashKey()", e)
        }
    }

    /** Start Home Activity */
    private fun openHomeActivity() {
        val pref = GarsanixApplication.pref
        // Both flags are written before HomeActivity starts, so home sees is_log_off false and
        // show_app_version_dialog true.
        pref.edit().putBoolean("is_log_off", false).apply()
        pref.edit().putBoolean("show_app_version_dialog", true).apply()
        startActivity(Intent(this, HomeActivity::class.java))
        finish()
    }

    /** Start Login Activity */
    private fun openLoginActivity() {
        startActivity(Intent(this, LoginActivity::class.java))
        finish()
    }
}
