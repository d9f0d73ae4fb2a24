package com.garsanix.user.database_handler

/** One English text and its Spanish translation. */
data class LanguageEntity(val text: String, val translation: String)
