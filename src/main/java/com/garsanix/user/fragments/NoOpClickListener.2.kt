package com.garsanix.user.fragments

import android.view.View

/**
 * Click listener that deliberately does nothing.
 */
internal object NoOpClickListener : View.OnClickListener {
    override fun onClick(view: View) {

    }
}
