/*
 * Holds country name, code and calling code; as a plain class, equality compares references.
 */
package com.garsanix.user.models

class CountryCodeData(val name: String,
                      val code: String,
                      val callingCode: String)
