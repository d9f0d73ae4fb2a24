/*
 * Caches Spanish translations of the strings in the sp_local_strings array. Each intent walks the
 * array, and for each string with no stored row, while connected, translates it from English to
 * Spanish and inserts the pair. Strings skipped offline or after a failed translation are tried
 * again on a later intent.
 */
package com.garsanix.user.utils

import android.app.IntentService
import android.content.Intent
import android.util.Log
import com.garsanix.user.R
import com.garsanix.user.database_handler.AppDatabase
import com.garsanix.user.database_handler.DBLanguageSync
import com.garsanix.user.database_handler.LanguageEntity

/**
 * IntentService runs onHandleIntent on a worker thread, so the blocking database and network calls
 * stay off the main thread.
 */
@Suppress("DEPRECATION")
class LangTranService : IntentService("LangTransService") {

    private val languageList: MutableList<LanguageEntity> = mutableListOf()
    private lateinit var languageObject: LanguageEntity

    override fun onHandleIntent(intent: Intent?) {
        Log.d("LangService", "called")
        val localStrings = resources.getStringArray(R.array.sp_local_strings)
        for (string in localStrings) {
            // A null result means the string has no stored translation yet, so later runs only
            // fetch strings that are still missing.
            val storedEntry = DBLanguageSync.fetchDataAt(AppDatabase.getAppDatabase(this), string)
            if (storedEntry == null) {
                if (Connectivity.isConnected(baseContext)) {
                    Log.d("Inserting the item", "called")
                    // Translate out of reach counts as offline: the string is left out for now
                    val translation = try {
                        GarsanixUtils.awsTranslate("en", "es", string)
                    } catch (e: Exception) {
                        Log.e("AWS Translate", e.toString())
                        continue
                    }
                    languageObject = LanguageEntity(string, translation)
                    languageList.add(languageObject)
                    DBLanguageSync.insertData(AppDatabase.getAppDatabase(this), languageObject)
                }
            }
        }
        // Called only after the loop, once every lookup and insert has finished with the shared
        // database instance.
        AppDatabase.destroyInstance()
    }


}
