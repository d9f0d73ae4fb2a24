/*
 * Declares the server endpoints as Retrofit methods; the proxy made in APIServices turns each call
 * into an HTTP request relative to the base URL and parses the JSON reply with Gson into the
 * declared model. Most methods are form-encoded POSTs whose arguments become form fields, one per
 * @Field parameter or one per @FieldMap entry; signup and editProfile send a caller-built
 * multipart body instead, one endpoint uses GET and one uses PUT. Several server paths back more
 * than one method, differing in fields or in the model the same reply is parsed into. Auth,
 * language and API-key headers come from the APIServices interceptor, not from here.
 */
package com.garsanix.user.retrofit

import com.garsanix.user.models.AddCardModel
import com.garsanix.user.models.AppVersionModel
import com.garsanix.user.models.CardDetailModel
import com.garsanix.user.models.CategoryMapData
import com.garsanix.user.models.CheckLocationModel
import com.garsanix.user.models.CommonModel
import com.garsanix.user.models.CompletedServiceDetailsModel
import com.garsanix.user.models.GetCategoryModel
import com.garsanix.user.models.GetIsUserExist
import com.garsanix.user.models.GetPageModel
import com.garsanix.user.models.GetProfileModel
import com.garsanix.user.models.NotificationModel
import com.garsanix.user.models.PaymentDetailsModel
import com.garsanix.user.models.PromocodeModel
import com.garsanix.user.models.RequestsModel
import com.garsanix.user.models.ReviewListModel
import com.garsanix.user.models.SPProfileModel
import com.garsanix.user.models.SendRequestModel
import com.garsanix.user.models.SignUpModel
import com.garsanix.user.models.SubCategoryModel
import com.garsanix.user.models.ThreadListResponse
import com.garsanix.user.models.ThreadMsgResponse
import com.garsanix.user.models.WorkHistoryResponse
import io.reactivex.Observable
import okhttp3.MultipartBody
import retrofit2.http.Body
import retrofit2.http.Field
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.PUT

interface ApiServiceInterface {

    /**
     * Each Observable is cold: nothing is sent until subscription, every subscription sends a new
     * request, and because the adapter is created without a scheduler the call runs on the
     * subscribing thread; a non-2xx reply arrives as an error rather than a model.
     */
    @GET("users/check_location_details")
    fun checkLocationDetails(): Observable<CheckLocationModel>

    @FormUrlEncoded
    @PUT("users/update_location_details")
    fun updateLocationDetails(@FieldMap hashMap: HashMap<String, String>): Observable<CommonModel>

    /**
     * A MultipartBody is already a RequestBody, so Retrofit sends it as-is, with the boundary and
     * parts the caller built.
     */
    @POST("sign-up")
    fun signup(@Body body: MultipartBody): Observable<SignUpModel>

    @POST("editprofile")
    fun editProfile(@Body body: MultipartBody): Observable<SignUpModel>

    /**
     * Login replies are parsed into SignUpModel, the same model as signup, editProfile and the
     * social sign-in methods.
     */
    @FormUrlEncoded
    @POST("login")
    fun login(@FieldMap hashMap: HashMap<String, String>): Observable<SignUpModel>

    /**
     * A POST with no parameters sends an empty body; the server learns who is calling only from
     * the interceptor's token and ID headers.
     */
    @POST("logout")
    fun logout(): Observable<CommonModel>

    @FormUrlEncoded
    @POST("forgotpassword")
    fun forgetPassword(@FieldMap hashMap: HashMap<String, String>): Observable<CommonModel>

    /**
     * Int fields such as last_id are sent as their decimal text, so 20 becomes last_id=20.
     */
    @FormUrlEncoded
    @POST("getuserservicerequest")
    fun getRequests(@Field("status") type: String, @Field("last_id") last_id: Int, @Field("recurring_type") recurringType: String): Observable<RequestsModel>

    @FormUrlEncoded
    @POST("getnotificationlistforuser")
    fun getnotificationlistforuser(@Field("last_id") last_id: Int): Observable<NotificationModel>

    @FormUrlEncoded
    @POST("getspprofile")
    fun getSPProfile(@FieldMap hashMap: HashMap<String, String>): Observable<SPProfileModel>

    /**
     * getotp backs three methods: by email here, by numeric id, and by a free-form field map;
     * Kotlin picks the getOTP overload from the argument type.
     */
    @FormUrlEncoded
    @POST("getotp")
    fun getSignUpOTP(@Field("email") email: String): Observable<CommonModel>

    @FormUrlEncoded
    @POST("getotp")
    fun getOTP(@Field("id") id: Int): Observable<CommonModel>

    @FormUrlEncoded
    @POST("getotp")
    fun getOTP(@FieldMap hashMap: HashMap<String, String>): Observable<CommonModel>

    @FormUrlEncoded
    @POST("changepassword")
    fun changePassword(@Field("otp") otp: String, @Field("new_password") new_password: String): Observable<CommonModel>

    @FormUrlEncoded
    @POST("makerequesttosp")
    fun makerequesttosp(@FieldMap hashMap: HashMap<String, String>): Observable<SendRequestModel>

    @FormUrlEncoded
    @POST("cancelservicerequest")
    fun cancelservicerequest(@Field("request_id") request_id: String): Observable<CommonModel>

    @FormUrlEncoded
    @POST("getrequestdetailforuser")
    fun getrequestdetailforuser(@FieldMap hashMap: HashMap<String, String>): Observable<SPProfileModel>

    @FormUrlEncoded
    @POST("contactus")
    fun contactUs(@FieldMap hashMap: HashMap<String, String>): Observable<CommonModel>

    /*Support Chat feature from here onwards*/
    @FormUrlEncoded
    @POST("inquiry/contactus_new")
    fun createNewThreadForContactUs(@FieldMap hashMap: HashMap<String, String>): Observable<CommonModel>

    /**
     * Like logout, sends an empty POST body.
     */
    @POST("inquiry/listing")
    fun listAllThreads(): Observable<ThreadListResponse>

    @FormUrlEncoded
    @POST("inquiry/listing_all_threads")
    fun listThreadMessages(@Field("id") id: Int, @Field("last_id") last_id: Int): Observable<ThreadMsgResponse>

    /**
     * All three fields are non-null and always sent; reply_by is passed through as given.
     */
    @FormUrlEncoded
    @POST("inquiry/reply_to_topic")
    fun replyMsgToThread(@Field("id") id: Int, @Field("message") message: String, @Field("reply_by") reply_by: String): Observable<CommonModel>


    @FormUrlEncoded
    @POST("signupwithfb")
    fun signInWithFacebook(@FieldMap hashMap: HashMap<String, String>): Observable<SignUpModel>

    /**
     * The fourteen fields are all Strings and positional, so swapping two arguments still compiles
     * but sends values under the wrong names; every field is sent, even when empty.
     */
    @FormUrlEncoded
    @POST("signupwithgoogle")
    fun signInWithGoogle(@Field("first_name") first_name: String,
                         @Field("last_name") last_name: String,
                         @Field("email") email: String,
                         @Field("device_type") device_type: String,
                         @Field("google_id") google_id: String,
                         @Field("country_code") country_code: String,
                         @Field("phone") phone: String,
                         @Field("profile_image") profile_image: String,
                         @Field("device_token") device_token: String,
                         @Field("country") country: String,
                         @Field("state") state: String,
                         @Field("currency_code") currencyCode: String, @Field("currency_symbol") currencySymbol: String, @Field("u_country_code") u_country_code: String): Observable<SignUpModel>

    @FormUrlEncoded
    @POST("isuserexist")
    fun isUserExist(@FieldMap hashMap: HashMap<String, String>): Observable<GetIsUserExist>

    @POST("getprofile")
    fun getProfile(): Observable<GetProfileModel>

    @FormUrlEncoded
    @POST("getmapdata")
    fun getMapData(@FieldMap hashMap: HashMap<String, String>): Observable<CategoryMapData>

    @FormUrlEncoded
    @POST("getsubcategorylist")
    fun getSubCategory(@Field("category_id") category_id: String): Observable<SubCategoryModel>

    @POST("category")
    fun getCategory(): Observable<GetCategoryModel>

    @POST("getversion")
    fun checkVersionOfApp(): Observable<AppVersionModel>

    @FormUrlEncoded
    @POST("verifypassword")
    fun verifyCurrentPW(@Field("password") old_pw: String): Observable<CommonModel>

    /**
     * verifyotp backs four methods: this one, verifyOTP(map) and checkEditProfileOTPCode parse
     * into CommonModel, while checkFPCode parses the same path into SignUpModel, leaving fields
     * absent from the reply unset; signupotp is sent as the number's text.
     */
    @FormUrlEncoded
    @POST("verifyotp")
    fun verifyOTP(@Field("email") email: String, @Field("otp") otp: String, @Field("signupotp") signupotp: Int): Observable<CommonModel>

    @FormUrlEncoded
    @POST("verifyotp")
    fun verifyOTP(@FieldMap hashMap: HashMap<String, String>): Observable<CommonModel>

    @FormUrlEncoded
    @POST("verifyotp")
    fun checkFPCode(@FieldMap hashMap: HashMap<String, String>): Observable<SignUpModel>

    @FormUrlEncoded
    @POST("verifyotp")
    fun checkEditProfileOTPCode(@FieldMap hashMap: HashMap<String, String>): Observable<CommonModel>

    @FormUrlEncoded
    @POST("changefpPassword")
    fun changefpPassword(@FieldMap hashMap: HashMap<String, String>): Observable<CommonModel>

    @FormUrlEncoded
    @POST("addspreview")
    fun addSPReview(@FieldMap hashMap: HashMap<String, String>): Observable<CommonModel>

    @FormUrlEncoded
    @POST("getspreviewlist")
    fun getReviews(@FieldMap hashMap: HashMap<String, String>): Observable<ReviewListModel>

    @FormUrlEncoded
    @POST("addccdetail")
    fun addccdetail(@FieldMap hashMap: HashMap<String, String>): Observable<AddCardModel>

    @FormUrlEncoded
    @POST("getccdetail")
    fun getccdetail(@FieldMap hashMap: HashMap<String, String>): Observable<CardDetailModel>

    @FormUrlEncoded
    @POST("updateusersetting")
    fun updateUserSetting(@FieldMap hashMap: HashMap<String, String>): Observable<CommonModel>

    /**
     * Same two fields as addPromoCode below, sent to a different path; both parse into
     * PromocodeModel.
     */
    @FormUrlEncoded
    @POST("getpromocodedetail")
    fun getPromoCodeDetailsWS(@Field("promocode") addPromoCode: String, @Field("promocode_for") promoCodeFor: String): Observable<PromocodeModel>

    @FormUrlEncoded
    @POST("addpromocodeforuser")
    fun addPromoCode(@Field("promocode") addPromoCode: String, @Field("promocode_for") promoCodeFor: String): Observable<PromocodeModel>

    /**
     * request_id is a String here but an Int in getRecurringDetails; a form field carries text
     * either way, so "12" and 12 both send request_id=12.
     */
    @FormUrlEncoded
    @POST("getrecurringpaymentsummary")
    fun getpaymentsummaryForRecurring(@Field("request_id") request_id: String, @Field("history_id") history_id: Int): Observable<PaymentDetailsModel>

    @FormUrlEncoded
    @POST("getpaymentsummary")
    fun getpaymentsummary(@Field("request_id") request_id: String): Observable<PaymentDetailsModel>

    @FormUrlEncoded
    @POST("getcompletedservicedetailforuser")
    fun getCompletedServiceDetailsForUser(@FieldMap hashMap: HashMap<String, String>): Observable<CompletedServiceDetailsModel>

    @FormUrlEncoded
    @POST("updatetaskstatus")
    fun updatetaskstatus(@FieldMap hashMap: HashMap<String, String>): Observable<CommonModel>

    @FormUrlEncoded
    @POST("getcompletedrecurringdetailforuser")
    fun getRecurringDetails(@Field("request_id") request_id: Int, @Field("history_id") history_id: Int): Observable<CompletedServiceDetailsModel>

    @FormUrlEncoded
    @POST("getrecurringrequesthistory")
    fun getRecurringHistory(@Field("request_id") request_id: Int): Observable<WorkHistoryResponse>

    @FormUrlEncoded
    @POST("confirmrecurringpayment")
    fun confirmPaymentForRecurring(@Field("promocode_id") promocode_id: String, @Field("tip") tip: String, @Field("request_id") request_id: Int, @Field("history_id") history_id: Int): Observable<CommonModel>

    @FormUrlEncoded
    @POST("payout-to-provider-recurring")
    fun confirmPaypalPayoutsForRecurring(@Field("promocode_id") promocode_id: Int,
                                         @Field("tip") tip: Float,
                                         @Field("request_id") request_id: Int,
                                         @Field("history_id") history_id: Int,
                                         @Field("transaction_id") transaction_id: String?): Observable<CommonModel>

    /**
     * Float amounts are formatted by toString, so 12.5 is sent as 12.5, but values from ten
     * million upward switch to exponent form, such as 1.0E7.
     */
    @FormUrlEncoded
    @POST("confirmpayment")
    fun confirmPayment(@Field("promocode_id") promocode_id: Int, @Field("total_amount") total_amount: Float, @Field("tip") tip: Float, @Field("request_id") request_id: Int): Observable<CommonModel>


    /**
     * Same payout call as the recurring version without history_id; promocode_id is an Int here
     * but a String in confirmPaymentForRecurring.
     */
    @FormUrlEncoded
    @POST("payout-to-provider")
    fun confirmPaypalPayouts(@Field("promocode_id") promocode_id: Int, @Field("tip") tip: Float, @Field("request_id") request_id: Int, @Field("transaction_id") transaction_id: String?): Observable<CommonModel>


    @FormUrlEncoded
    @POST("setnotificationasreadforuser")
    fun readNotification(@Field("notification_id") notification_id: String): Observable<CommonModel>

    @FormUrlEncoded
    @POST("getpage")
    fun getPage(@Field("name") name: String): Observable<GetPageModel>

    /**
     * Like getRecurringHistory, identifies the request by its Int id alone.
     */
    @FormUrlEncoded
    @POST("endrecurringservice")
    fun finalEndRecurringService(@Field("request_id") request_id: Int): Observable<CommonModel>

}
