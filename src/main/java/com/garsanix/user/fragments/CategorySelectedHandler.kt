/*
 * Singleton usable as a (Spcategory) -> Unit callback; invoking it has no effect.
 */
package com.garsanix.user.fragments

import com.garsanix.user.models.Spcategory

internal object CategorySelectedHandler :  (Spcategory) -> Unit {
    override fun invoke(category: Spcategory) {

    }
}
