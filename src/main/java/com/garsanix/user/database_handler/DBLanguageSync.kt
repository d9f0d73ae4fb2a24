/*
 * Reads and writes the language table: fetchDataAt looks up an exact text and returns it paired
 * with its translation, or null when no row matches, and insertData stores a pair, replacing any
 * row with the same text.
 */
package com.garsanix.user.database_handler

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase

object DBLanguageSync {

    fun fetchDataAt(db: AppDatabase, text: String): LanguageEntity? =
        db.readableDatabase.rawQuery("SELECT translation FROM language WHERE text = ?", arrayOf(text)).use {
            if (it.moveToFirst()) LanguageEntity(text, it.getString(0)) else null
        }

    fun insertData(db: AppDatabase, entity: LanguageEntity) {
        val values = ContentValues()
        values.put("text", entity.text)
        values.put("translation", entity.translation)
        db.writableDatabase.insertWithOnConflict("language", null, values, SQLiteDatabase.CONFLICT_REPLACE)
    }
}
