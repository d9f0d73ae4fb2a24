/*
 * Gathers stateless helpers for the app's screens in a companion object: date and time formatting,
 * dialogs, device and settings access, number rounding and text translation. Most date formatters
 * take their locale from getLocalForDateFormat, so output follows the app's selected language
 * rather than the device language. The only shared mutable state is pgDialog, which
 * showProgressDialog fills from getProgressDialog and dismissProgressDialog clears, so those two
 * calls are meant to be paired. showSnackBar uses getString for its button label and
 * getScreenWidth for its size, and getString reads its Spanish words through DatabaseAccess.
 */
package com.garsanix.user.utils

import android.app.Activity
import android.app.Dialog
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.graphics.Point
import android.net.Uri
import android.provider.Settings
import android.telephony.TelephonyManager
import android.text.format.DateUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager

import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity

import com.amazonaws.handlers.AsyncHandler
import com.amazonaws.services.translate.AmazonTranslateAsyncClient
import com.amazonaws.services.translate.model.TranslateTextRequest
import com.amazonaws.services.translate.model.TranslateTextResult
import com.google.firebase.iid.FirebaseInstanceId
import com.garsanix.user.GarsanixApplication
import com.garsanix.user.R
import com.garsanix.user.StartAWSCredentials
import com.garsanix.user.database_handler.DatabaseAccess

import java.io.IOException
import java.io.InputStream
import java.math.BigDecimal
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlin.math.floor

/**
 * Has no instance members; every helper is called through the companion as GarsanixUtils.name.
 */
class GarsanixUtils {
    companion object {
        /**
         * Holds the single progress dialog shared by every screen. It stays set until
         * dismissProgressDialog runs, or until its owner screen is destroyed and a new show
         * replaces it.
         */
        var pgDialog: Dialog? = null
        /**
         * Returns Spanish (Spain) only when the selected language is exactly "es"; any other
         * value, including an unknown code, falls back to English.
         */
        private fun getLocalForDateFormat(): Locale {
            return if(GarsanixApplication.selectedLang == "es") {
                Locale("es","ES")
            } else {
                Locale.ENGLISH
            }
        }

        /*Hide keyboard*/
        fun hideKeyboard(context: Context, view: View) {
            (context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
                .hideSoftInputFromWindow(view.windowToken, 0)
        }

        /*Change Date Format before show*/
        fun getDateFromTimestamp(time: Long,dateFormat: String) : String{
            // Expects seconds, not milliseconds: 1,000 seconds becomes 1,000,000 ms before
            // formatting in the device time zone.
            val date = Date()
            date.time = time*1000
            return SimpleDateFormat(dateFormat, getLocalForDateFormat()).format(date)
        }

        /**
         * Unlike getDateFromTimestamp, this takes milliseconds as they are.
         */
        fun getDateTimeFirebase(date: Long,dateTimeFormat:String) : String{
            val date1 = Date()
            date1.time = date
            return SimpleDateFormat(dateTimeFormat, getLocalForDateFormat()).format(date1)
        }

        fun getDateTimeForRecentChat(date: Long,dateTimeFormat:String) : String{
            val date1 = Date()
            date1.time = date
            // Times from today show only a 12-hour clock time; older ones use the caller's
            // pattern.
            return if (DateUtils.isToday(date)) {
                SimpleDateFormat("hh:mm a", getLocalForDateFormat()).format(date1)
            } else {
                SimpleDateFormat(dateTimeFormat, getLocalForDateFormat()).format(date1)
            }
        }

        fun gmttoLocalDateWithoutTime(mills: Long?, dateTimeFormat:String): String {

            var fmt = "dd-MM-yyyy hh:mm:ss"
            val spl = SimpleDateFormat(fmt, getLocalForDateFormat())
            var editedDate =""
            val cal = Calendar.getInstance()
            cal.timeZone = TimeZone.getTimeZone("UTC")
            // mills must not be null. The !! sits outside the try, so a null throws instead of
            // returning the empty string.
            cal.timeInMillis = mills!!
            val datetime = spl.format(cal.time)

            // The parse and zone steps below only feed the today check and a debug log. The
            // returned text is always formatted from the original mills by getDateTimeFirebase,
            // using the caller's pattern for today and "MMMM dd, hh:mm a" otherwise.
            try {
                val date = spl.parse(datetime)


                fmt = "yyyy-MM-dd HH:mm:ss a"
                val sdf = SimpleDateFormat(fmt, getLocalForDateFormat())
                sdf.timeZone = TimeZone.getDefault()
                var outputText = sdf.format(date)

                val sdf1 = SimpleDateFormat(fmt, getLocalForDateFormat())
                val dateOurTime = sdf1.parse(outputText)
                val dateStringFormatted = sdf.format(dateOurTime)
                Log.d("OurDate", dateStringFormatted)

                editedDate = if (DateUtils.isToday(dateOurTime.time)) {
                    getDateTimeFirebase(mills,dateTimeFormat)
                } else {

                    getDateTimeFirebase(mills,"MMMM dd, hh:mm a")
                }
            }catch (e:Exception){

            }

            // Any exception inside the try leaves editedDate empty, so callers get "" rather than
            // an error.
            return editedDate
        }

        /**
         * Input must match "yyyy-MM-dd HH:mm:ss". On a ParseException the trace is printed and ""
         * is returned. Both formats use the device time zone, so no zone shift happens between
         * input and output.
         */
        fun changeDateFormat(dateString: String,requiredDateFormat:String): String {
            val inputFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", getLocalForDateFormat())
            val outputFormat = SimpleDateFormat(requiredDateFormat, getLocalForDateFormat())
            var date: Date?
            var str = ""

            try {
                date = inputFormat.parse(dateString)
                str = outputFormat.format(date)
            } catch (e: ParseException) {
                e.printStackTrace()
            }

            return str
        }

        /**
         * Returns a lowercase two-letter ISO country code, trying the SIM first and then the
         * registered network. It returns "" when neither yields two letters or the lookup throws.
         */
        fun getUserCountry(context: Context): String {
            try {
                val tm = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
                val simCountry = tm.simCountryIso
                if (simCountry != null && simCountry.length == 2) {
                    Log.d("SimCountry", simCountry.toLowerCase(Locale.US))
                    return simCountry.toLowerCase(Locale.US)
                } else if (tm.phoneType != TelephonyManager.PHONE_TYPE_CDMA) {
                    val networkCountry = tm.networkCountryIso
                    if (networkCountry != null && networkCountry.length == 2) { // network country code is available
                        Log.d("networkCountry", networkCountry.toLowerCase(Locale.US))
                        return networkCountry.toLowerCase(Locale.US)
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            return ""
        }

        /**
         * Splits seconds into parts: 3725 gives 1 hour, 2 minutes and 5 seconds, shown with the
         * seconds on a new line. Under an hour, zero parts are left out, so 120 gives only minutes
         * and 0 gives "0" with the seconds label.
         */
        fun getDuration(totalSecs: Long, context: Context): String {

            val hours = totalSecs / 3600
            val minutes = totalSecs % 3600 / 60
            val seconds = totalSecs % 60

            return if (hours > 0) {
                "$hours ${context.getString(R.string.hours)} $minutes ${context.getString(R.string.mins)} \n$seconds ${context.getString(R.string.sec)}"
            } else if (minutes > 0 && seconds > 0) {
                "$minutes ${context.getString(R.string.mins)} $seconds ${context.getString(R.string.sec)}"
            } else if (minutes > 0) {
                "$minutes ${context.getString(R.string.mins)}"
            } else if (seconds > 0) {
                "$seconds ${context.getString(R.string.sec)}"
            } else {
                "0 ${context.getString(R.string.sec)}"
            }

        }

        /**
         * Formats the instant as UTC wall-clock text and parses it back in the device zone. The
         * returned Date therefore carries the UTC clock reading as local time and drops the
         * milliseconds; a parse error is not caught.
         */
        fun getDateTimeFromTimestamp(mills: Long): Date {

            val fmt = "dd-MM-yyyy HH:mm:ss"
            val spl = SimpleDateFormat(fmt, getLocalForDateFormat())

            val cal = Calendar.getInstance()
            cal.timeZone = TimeZone.getTimeZone("UTC")
            cal.timeInMillis = mills
            val datetime = spl.format(cal.time)
            return spl.parse(datetime)

        }

        /**
         * Cancels by id only, so it matches notifications posted without a tag.
         */
        fun removeNotification(ctx: Context, notifyId: Int) {
            val notificationmanager: NotificationManager =
                ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationmanager.cancel(notifyId);
        }

        /**
         * Despite its name, it shows a modal AlertDialog titled with the app name, and a null
         * activity shows nothing. Back and outside touches cannot close it; only the OK button
         * does.
         */
        fun showSnackBar( message: String, activity : Activity?) {

            activity?.apply {

                val alertDialog =
                    AlertDialog.Builder(activity, R.style.AlertDialogStyle).create()

                alertDialog.setTitle(getString(R.string.app_name))
                alertDialog.setMessage(message)
                alertDialog.setCancelable(false)
                alertDialog.setButton(
                    AlertDialog.BUTTON_POSITIVE,
                    GarsanixUtils.getString(activity, activity.getString(R.string.ok))
                ) { dialog, which ->

                    alertDialog.dismiss()

                }

                alertDialog.show()

                // Sized to 90% of the display width after show(), once the dialog window exists; a
                // 1080-pixel-wide screen gives 972.
                val width = (GarsanixUtils.getScreenWidth(activity) * 0.9F).toInt()
                val height = WindowManager.LayoutParams.WRAP_CONTENT
                alertDialog.window!!.setLayout(width, height)
            }

        }

        /**
         * Builds, but does not show, a title-less, full-screen dialog with a transparent
         * background around the dialog_progress layout.
         */
        fun getProgressDialog(context: Context): Dialog {
            val dialog = Dialog(context)
            // Recording the owner activity lets showProgressDialog and dismissProgressDialog
            // detect a destroyed screen. A non-Activity context leaves ownerActivity null, and
            // such a dialog is never treated as belonging to a destroyed screen.
            if (context is Activity) dialog.setOwnerActivity(context)

            val view = LayoutInflater.from(context).inflate(R.layout.dialog_progress, null, false)
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
            dialog.setContentView(view)
            dialog.setCancelable(false)
            dialog.setCanceledOnTouchOutside(false)
            val window = dialog.window
            if (window != null) {
                window.setBackgroundDrawable(ContextCompat.getDrawable(context, android.R.color.transparent))
                window.setLayout(
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.MATCH_PARENT
                )
            }
            return dialog
        }

        /**
         * Only one progress dialog exists at a time: while pgDialog is set, later calls are
         * ignored, even from another screen, unless that dialog's screen has been destroyed. The
         * cancelable flag is not used; the dialog is never cancelable.
         */
        fun showProgressDialog(context: Context, cancelable: Boolean) {
            if (pgDialog == null || pgDialog!!.ownerActivity?.isDestroyed == true) {
                pgDialog = getProgressDialog(context)
                pgDialog!!.show()
            }
        }

        /**
         * Clears the field so the next showProgressDialog builds a fresh dialog for the new
         * context. A dialog whose screen has been destroyed has no window left to dismiss.
         */
        fun dismissProgressDialog() {
            if (pgDialog != null) {
                if (pgDialog!!.ownerActivity?.isDestroyed != true) pgDialog!!.dismiss()
                pgDialog = null
            }

        }

        /**
         * Opens the system settings page for this app's package. activity must not be null,
         * because the !! throws before any intent starts.
         */
        fun appDetailIntent(activity: FragmentActivity?) {
            val intent = Intent()
            intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
            val uri = Uri.fromParts("package", activity!!.packageName, null)
            intent.data = uri
            activity.startActivity(intent)
        }

        /**
         * Returns the width in pixels of the default display, read through the given activity's
         * window manager.
         */
        fun getScreenWidth(activity: Activity): Int {
            val size = Point()
            activity.windowManager.defaultDisplay.getSize(size)
            return size.x
        }

        /**
         * Reads the bundled country list asset in one read sized by available() and decodes it as
         * UTF-8. It returns null when opening or reading throws IOException.
         */
        fun loadJSONFromAsset(activity: Activity): String? {
            val json: String = try {

                val istream: InputStream = activity.assets.open("json/country_list_json.json")
                val size: Int = istream.available()
                val buffer = ByteArray(size)
                istream.read(buffer)
                istream.close()
                String(buffer)

            } catch (ex: IOException) {
                ex.printStackTrace()
                return null
            }
            return json
        }

        /**
         * Drops x to the multiple of 5 at or below it: 12.7 gives floor(2.54) = 2, so 10. When
         * that multiple is 0, as for 3.2, it returns x truncated instead, giving 3.
         */
        fun roundUp5(x: Double): Int {
            val floor = floor(x / 5)
            return if (floor * 5 == 0.0) {
                x.toInt()
            } else (floor * 5).toInt()
        }

        /**
         * Rounds half up at the given scale, starting from the exact binary value of the double.
         * round(1.2345, 2) gives 1.23, and round(0.125, 2) gives 0.13 because 0.125 is exact in
         * binary.
         */
        fun round(
            value: Double,
            numberOfDigitsAfterDecimalPoint: Int
        ): Double {
            var bigDecimal = BigDecimal(value)
            bigDecimal = bigDecimal.setScale(
                numberOfDigitsAfterDecimalPoint,
                BigDecimal.ROUND_HALF_UP
            )
            return bigDecimal.toDouble()
        }

        /**
         * Pads single digits with a leading zero, so 7 becomes "07" and 12 stays "12".
         */
        fun changeMonthFormat(date: Int): String
        {
            return if (date < 10)
                "0$date"
            else
                date.toString()
        }

        /**
         * Keeps the last two digits as a number, so a result below 10 has one digit and no zero
         * padding.
         */
        fun changeYearFormat(year: Int): Int
        {

            return year % 100
        }

        /**
         * Joins the provider id and the logged-in user's id in that order, so provider 12 and user
         * 40 give "12_40". The user is read from GarsanixApplication.pref.
         */
        fun createChatPair(providerId: Int): String {

            val user = GarsanixApplication.getLoggedInUser(GarsanixApplication.pref)
            return "${providerId}_${user.id}"
        }

        /**
         * Reformats between two caller-given patterns. On any parse or format exception it prints
         * the trace and returns "".
         */
        fun convertDateFormat(
            oldFormat: String,
            newFormat: String,
            dateString: String
        ): String {
            val sdf = SimpleDateFormat(oldFormat, getLocalForDateFormat())
            return try {
                val d: Date = sdf.parse(dateString)
                SimpleDateFormat(newFormat, getLocalForDateFormat()).format(d)
            } catch (e: java.lang.Exception) {
                e.printStackTrace()
                ""
            }
        }

        /**
         * Returns the current instance token, or "" when none has been issued yet.
         */
        fun getFirebaseToken(): String {

            return if (FirebaseInstanceId.getInstance().token != null) {
                FirebaseInstanceId.getInstance().token.toString()
            } else {
                ""
            }
        }

        /**
         * Whole values print without a decimal part, so 3.0f gives "3". Other values use the
         * float's own text, so 2.5f gives "2.5".
         */
        fun formatFloat(d: Float): String {
            return if (d == d.toLong().toFloat()) String.format(
                "%d",
                d.toLong()
            ) else String.format(
                "%s",
                d
            )
        }

        /**
         * Blocks the calling thread until the request completes, because get() waits on the async
         * call's future. The handler only logs, and the returned text comes from the future's
         * result. Without credentials it returns "" at once.
         */
        fun awsTranslate(
            sourceLanguage: String,
            targetLanguage: String,
            translateTextMessage: String
        ): String {
            Log.d("AWS Translate method", "called")
            var resultedText = ""
            val awsCredentials = StartAWSCredentials.getAWSCredentials()
            if(awsCredentials!=null) {
                val result = AmazonTranslateAsyncClient(
                    awsCredentials
                ).translateTextAsync(
                    TranslateTextRequest()
                        .withText(translateTextMessage)
                        .withSourceLanguageCode(sourceLanguage)
                        .withTargetLanguageCode(targetLanguage),
                    object : AsyncHandler<TranslateTextRequest, TranslateTextResult> {
                        override fun onSuccess(
                            request: TranslateTextRequest?,
                            translateTextResult: TranslateTextResult?
                        ) {
                            resultedText = translateTextResult!!.translatedText
                            Log.d("Requested Text", "Original Text: ${request!!.text}")
                            Log.d(
                                "TranslatedAWS Text",
                                "Translated Text: ${translateTextResult.translatedText}"
                            )
                        }

                        override fun onError(e: Exception) {}
                    }
                ).get()

                // A failed request surfaces as an exception thrown from get(), not as an empty
                // result.
                resultedText = result.translatedText.toString()
                return resultedText
            }else{
                return ""
            }

        }

        /**
         * Looks up a stored Spanish word for the given text on every call. It returns that word
         * only when the selected language is "es" and the lookup is non-empty; otherwise the input
         * text comes back unchanged.
         */
        fun getString(activity: Activity, translateString: String):String{
            val langTo = GarsanixApplication.selectedLang
            val databaseAccess = DatabaseAccess.getInstance(activity)
            // The database must be open before getWord runs.
            databaseAccess.open()
            val spanishWord = databaseAccess.getWord(translateString)
            if(langTo == "es" && spanishWord.isNotEmpty()) {
                return spanishWord
            }else{
                return translateString
            }
        }

        /**
         * Parses "yyyy-MM-dd HH:mm:ss" as UTC and prints it in the device zone as month, day, year
         * and 12-hour time. These formats use the device locale, not the selected language, and a
         * parse failure throws.
         */
        fun getISTTime(dateString: String): String {
            val inputFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
            inputFormat.timeZone = TimeZone.getTimeZone("UTC")
            val date: Date = inputFormat.parse(dateString)
            val outputFormat = SimpleDateFormat("MMM dd, yyyy hh:mm aa")
            outputFormat.timeZone = TimeZone.getDefault()
            return outputFormat.format(date)
        }

        /**
         * One international mile is 1609.344 meters, so 3218.688 meters give 2.0.
         */
        fun metersToMiles(meters: Double): Double {
            return meters/1609.344
        }


    }
}
