package com.garsanix.user.utils

/** What MediaHelper keeps per request code for a picked or captured file. */
interface MediaCallback
