package com.garsanix.user.retrofit

/**
 * Header names and values that APIServices sends with every call. The server's address comes
 * from the "garsanix.base_url" setting (a system property), so a run can point the app at its own
 * server.
 */
object RequestParameters {
    const val ACCESS_TOKEN = "access_token"
    const val X_API = "x_api"
    const val USER_TYPE = "user_type"
    const val LANGUAGE = "language"
    const val ID = "id"

    const val USER_TYPE_USER = "user"
    const val H_XAPI_KEY = "garsanix_user_app"
    const val SPANISH_LANG = "es"
    const val ENGLISH_LANG = "en"

    val BASE_URL: String
        get() = System.getProperty("garsanix.base_url", "http://localhost:8080/")!!.let { if (it.endsWith("/")) it else "$it/" }
}
