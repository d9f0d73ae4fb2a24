/*
 * Keeps one SQLiteOpenHelper for the file garsanix_language.db, built on the first call to
 * getAppDatabase and closed and cleared by destroyInstance. Its language table keys rows by text,
 * so each text holds at most one translation.
 */
package com.garsanix.user.database_handler

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/** The stored translations: one table of English texts and their Spanish translations. */
class AppDatabase private constructor(context: Context) :
    SQLiteOpenHelper(context.applicationContext, "garsanix_language.db", null, 1) {

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE language (text TEXT PRIMARY KEY, translation TEXT NOT NULL)")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}

    companion object {
        private var instance: AppDatabase? = null

        /**
         * Synchronized together with destroyInstance, so two threads never build two helpers.
         */
        @Synchronized
        fun getAppDatabase(context: Context): AppDatabase =
            instance ?: AppDatabase(context).also { instance = it }

        @Synchronized
        fun destroyInstance() {
            instance?.close()
            instance = null
        }
    }
}
