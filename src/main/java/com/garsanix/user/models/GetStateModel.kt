/*
 * Holds a mutable list of StateList entries that starts as an empty ArrayList.
 */
package com.garsanix.user.models

class GetStateModel {
    var data: List<StateList> = ArrayList<StateList>()
}
