package com.garsanix.user.utils

import android.text.Editable
import android.text.TextWatcher

/**
 * Groups a card number in fours with "-" as it is typed, e.g. "42424242" becomes "4242-4242".
 */
class FourDigitCardFormatWatcher : TextWatcher {

    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}

    override fun afterTextChanged(s: Editable) {
        // Dashes are stripped first so that an edit in the middle regroups the number. For
        // example, "4242-42424" becomes "4242-4242-4". No length limit is applied.
        val formatted = s.toString().replace("-", "").chunked(4).joinToString("-")
        // Replacing re-enters this watcher once with text that is already formatted.
        if (formatted != s.toString()) {
            s.replace(0, s.length, formatted)
        }
    }
}
