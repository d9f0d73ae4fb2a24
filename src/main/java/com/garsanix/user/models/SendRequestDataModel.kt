/*
 * A plain class, not a data class, so two instances with the same request_id are not equal.
 */
package com.garsanix.user.models

class SendRequestDataModel(val request_id: Int)
