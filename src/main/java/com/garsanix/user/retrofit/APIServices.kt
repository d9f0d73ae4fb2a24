/*
 * Builds one Retrofit proxy of ApiServiceInterface per APIServices instance, over an OkHttp client
 * with 30-second connect and read timeouts. Each request passes the header-logging interceptor,
 * then the interceptor that adds user type, language, API-key and token headers, then a network
 * interceptor that logs and reacts to 401 and 403. OkHttp runs application interceptors in the
 * order added, so the logging interceptor records each request as the caller built it, before
 * those headers exist, while the network interceptor sees the final request. Login state and
 * language are read from GarsanixApplication on every request, not once at build time.
 */
package com.garsanix.user.retrofit

import android.util.Log
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.garsanix.user.GarsanixApplication
import java.util.concurrent.TimeUnit
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Response
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

class APIServices {

    /**
     * The getter is renamed for the JVM because its default name, getApiInterface, would clash
     * with the explicit getApiInterface() below; both return this same instance.
     */
    @get:JvmName("apiInterfaceValue") val apiInterface: ApiServiceInterface

    init {
        val gson: Gson
        val retrofit: Retrofit
        val interceptor = HttpLoggingInterceptor()
        // HEADERS level logs request and response lines and headers but never bodies.
        interceptor.level = HttpLoggingInterceptor.Level.HEADERS
        // keep credentials out of the HTTP log
        interceptor.redactHeader(RequestParameters.ACCESS_TOKEN)
        interceptor.redactHeader(RequestParameters.X_API)

        val okHttpClient = OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
        okHttpClient.addInterceptor(interceptor)
        okHttpClient.addInterceptor(object : Interceptor {
            override fun intercept(chain: Interceptor.Chain): Response {
                val original = chain.request()
                val response: Response
                // Chooses the token per call: a logged-in user sends the stored access token and
                // ID; otherwise a non-empty Google token is sent as the access token; otherwise no
                // token header is sent.
                if (GarsanixApplication.isLogin()) {
                    var loginObj = GarsanixApplication.getLoggedInUser(GarsanixApplication.pref)

                    var language: String = ""
                    // Only "es" selects the Spanish code; any other value, including null, falls
                    // back to English.
                    if (GarsanixApplication.getSelectedLang() == "es") {
                        language = RequestParameters.SPANISH_LANG
                    } else {
                        language = RequestParameters.ENGLISH_LANG
                    }


                    // header() replaces any value the caller already set under the same name, and
                    // method() keeps the original verb and body, so only headers change.
                    val request = original.newBuilder()
                        .header(RequestParameters.USER_TYPE, RequestParameters.USER_TYPE_USER)
                        .header(RequestParameters.X_API, RequestParameters.H_XAPI_KEY)
                        .header(RequestParameters.ACCESS_TOKEN, "" + loginObj.access_token)
                        .header(RequestParameters.LANGUAGE, language)
                        .header(RequestParameters.ID, "" + loginObj.id)
                        .method(original.method, original.body)
                        .build()
                    response = chain.proceed(request)
                } else {
                    var language: String = ""
                    if (GarsanixApplication.getSelectedLang() == "es") {
                        language = RequestParameters.SPANISH_LANG
                    } else {
                        language = RequestParameters.ENGLISH_LANG
                    }

                    // Both null and an empty token take the no-token branch.
                    if (GarsanixApplication.googleAccessToken() == null || GarsanixApplication.googleAccessToken() == "") {
                        val request = original.newBuilder()
                            .header(RequestParameters.USER_TYPE, RequestParameters.USER_TYPE_USER)
                            .header(RequestParameters.LANGUAGE, language)
                            .header(RequestParameters.X_API, RequestParameters.H_XAPI_KEY)
                            .method(original.method, original.body)
                            .build()
                        response = chain.proceed(request)
                    } else {
                        val request = original.newBuilder()
                            .header(RequestParameters.USER_TYPE, RequestParameters.USER_TYPE_USER)
                            .header(RequestParameters.LANGUAGE, language)
                            .header(
                                RequestParameters.ACCESS_TOKEN,
                                GarsanixApplication.googleAccessToken()
                            )
                            .header(RequestParameters.X_API, RequestParameters.H_XAPI_KEY)
                            .method(original.method, original.body)
                            .build()
                        response = chain.proceed(request)
                    }
                }
                return response
            }
        })
        okHttpClient.addNetworkInterceptor(object : Interceptor {
            override fun intercept(chain: Interceptor.Chain): Response {
                val request = chain.request().newBuilder().build()
                val response = chain.proceed(request)
                // credentials are left out of the logged headers
                val loggedHeaders = request.headers.newBuilder()
                    .removeAll(RequestParameters.ACCESS_TOKEN)
                    .removeAll(RequestParameters.X_API)
                    .build()
                Log.i("Request Headers", loggedHeaders.toString())
                val rawJson = response.body!!.toString();

                Log.i("Response Body", rawJson)
                // 401 and 403 trigger different logout routines, but every branch returns the
                // response unchanged, so the caller still receives it and Retrofit's Observable
                // then signals an HTTP error for any non-2xx code.
                return if (response.code == 200) {
                    response
                } else if (response.code == 401) {
                    GarsanixApplication.logoutFromApp(GarsanixApplication.applicationContext())
                    response
                } else if (response.code == 403) {
                    GarsanixApplication.logoutFromApp2(GarsanixApplication.applicationContext())
                    response
                } else {
                    response
                }
            }
        })
        // Lenient parsing lets Gson accept some JSON that strict mode rejects, such as unquoted
        // names.
        gson = GsonBuilder().setLenient().create()
        // Retrofit rejects a base URL not ending in "/"; the RxJava2 adapter lets the interface
        // return Observable, and Gson turns response bodies into the model classes.
        retrofit = Retrofit.Builder().baseUrl(RequestParameters.BASE_URL)
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            .addConverterFactory(GsonConverterFactory.create(gson))
            .client(okHttpClient.build())
            .build()
        apiInterface = retrofit.create(ApiServiceInterface::class.java)

    }

    fun getApiInterface(): ApiServiceInterface {
        return apiInterface
    }

}
