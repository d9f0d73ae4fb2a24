package com.garsanix.user.utils

/**
 * Only groups event classes and holds no state.
 */
class Events {
    /** A message between screens, e.g. "refresh_language" or "refresh_card_details". */
    class FragmentActivityMessage(val message: String)
}
