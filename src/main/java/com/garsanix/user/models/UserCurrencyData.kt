/*
 * Mutable holder of five strings, each optional at construction; being a plain class, equality
 * compares references, not field values.
 */
package com.garsanix.user.models

class UserCurrencyData (
    var country : String = "",
    var state : String = "",
    var currency_code : String = "",
    var currency_symbol : String = "",
    var country_name_code : String = ""
)
