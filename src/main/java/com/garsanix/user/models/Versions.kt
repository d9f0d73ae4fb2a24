/*
 * Bundles a list of AppVersioning entries with a single url string, compared by value.
 */
package com.garsanix.user.models

import java.util.ArrayList

data class Versions(
    val version:ArrayList<AppVersioning>,
    val url:String
)
