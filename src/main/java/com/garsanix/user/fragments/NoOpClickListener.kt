package com.garsanix.user.fragments

import android.view.View

/** A click listener that does nothing */
internal object NoOpClickListener : View.OnClickListener {
    /**
     * Lets a view consume clicks without any action.
     */
    override fun onClick(v: View?) = Unit
}
