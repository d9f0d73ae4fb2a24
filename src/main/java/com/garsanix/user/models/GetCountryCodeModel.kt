/*
 * Holds a mutable list of CountryCodeData that starts as an empty ArrayList.
 */
package com.garsanix.user.models

class GetCountryCodeModel {
    var data: List<CountryCodeData> = ArrayList<CountryCodeData>()
}
