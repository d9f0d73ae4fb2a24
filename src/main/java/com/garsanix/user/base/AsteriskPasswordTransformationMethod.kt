/*
 * Swaps the shown text for a wrapper that keeps the source's length but answers '*' for every
 * index, so the field stays as long as the typed password.
 */
package com.garsanix.user.base

import android.text.method.PasswordTransformationMethod
import android.view.View

/** Shows every character of a password as "*". */
class AsteriskPasswordTransformationMethod : PasswordTransformationMethod() {

    override fun getTransformation(source: CharSequence, view: View): CharSequence = PasswordCharSequence(source)

    private class PasswordCharSequence(private val source: CharSequence) : CharSequence {
        override val length: Int
            get() = source.length

        override fun get(index: Int): Char = '*'

        // A slice wraps the matching slice of the source, so it stays masked too.
        override fun subSequence(startIndex: Int, endIndex: Int): CharSequence =
            PasswordCharSequence(source.subSequence(startIndex, endIndex))

        override fun toString(): String = "*".repeat(length)
    }
}
