package com.garsanix.user.utils

import android.app.Activity
import android.view.View
import android.view.inputmethod.InputMethodManager

class Utils {

    companion object DataUtils {

        /**
         * Function used to hide the keyboard from fragment and activity
         * @param activity current activity reference
         */
        fun hideKeyboard(activity: Activity) {
            val inputMethodManager: InputMethodManager =
                    activity.getSystemService(Activity.INPUT_METHOD_SERVICE) as
                            InputMethodManager
            inputMethodManager.let {
                // The content root's window token serves for any focused view in that activity,
                // fragments included.
                var view = activity.findViewById<View>(android.R.id.content)
                // Flags 0 hides the keyboard without extra conditions.
                it.hideSoftInputFromWindow(view.windowToken, 0)
            }
        }
    }
}
