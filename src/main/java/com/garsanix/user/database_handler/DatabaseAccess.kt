package com.garsanix.user.database_handler

import android.content.Context

/** Reads the translations that LangTranService stores. */
class DatabaseAccess private constructor(private val context: Context) {

    private var database: AppDatabase? = null

    /**
     * Until open is called, getWord returns "" for every text.
     */
    fun open() {
        database = AppDatabase.getAppDatabase(context)
    }

    /** The Spanish translation of text, or "" when none is stored. */
    fun getWord(text: String): String =
        database?.let { DBLanguageSync.fetchDataAt(it, text)?.translation } ?: ""

    companion object {
        /**
         * Each call makes a new instance, but they all share the one AppDatabase.
         */
        fun getInstance(context: Context): DatabaseAccess = DatabaseAccess(context.applicationContext)
    }
}
