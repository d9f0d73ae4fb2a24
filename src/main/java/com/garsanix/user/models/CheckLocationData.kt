/*
 * Holds a single Boolean flag, the whole payload of a location check.
 */
package com.garsanix.user.models

data class CheckLocationData(val flag :Boolean)
