// Backend stand-in, sign-in part: login, sign-up, OTPs, passwords, social sign-in, profile, settings, location,
// static pages and the app version. OTPs leave no machine here: the server keeps the last one per target
// (GarsanixServer.lastOtp) and prints it to its log.
package com.garsanix.server

fun GarsanixServer.findByEmail(email: String): User? =
    if (email.isBlank()) null else users.values.firstOrNull { it.email.equals(email.trim(), ignoreCase = true) }

fun GarsanixServer.findByMobile(mobile: String): User? =
    if (mobile.substringAfter('-').isEmpty()) null else users.values.firstOrNull { it.mobile == mobile }

/** The OTP target a call names: its mobile number when otp_via is "sms", else its email. */
fun target(c: Call) =
    if (c.text("otp_via") == "sms") "mobile:" + normMobile(c.text("mobile_number")) else "email:" + c.text("email").lowercase()

fun GarsanixServer.owner(target: String): User? =
    if (target.startsWith("mobile:")) findByMobile(target.substringAfter(':')) else findByEmail(target.substringAfter(':'))

fun GarsanixServer.sendOtp(target: String) {
    if (target.substringAfter(':').trim('-').isEmpty()) refuse("Please enter your email or mobile number")
    val otp = newOtp()
    otps[target] = otp
    owner(target)?.let { otps["user:${it.id}"] = otp }
    println("[server] OTP for $target: $otp")
}

fun sentTo(target: String) = if (target.startsWith("mobile:")) "OTP sent to your mobile number" else "OTP sent to your email"

/** Fills a new account from the sign-up or social sign-in fields. */
fun GarsanixServer.newUser(c: Call): User {
    val u = User(nextId())
    u.firstName = c.text("first_name"); u.lastName = c.text("last_name"); u.email = c.text("email").lowercase()
    u.countryCode = c.text("country_code"); u.phone = c.text("phone"); u.image = picture(c)
    u.country = c.text("country"); u.state = c.text("state"); u.uCountryCode = c.text("u_country_code")
    u.currencyCode = c.text("currency_code"); u.currencySymbol = c.text("currency_symbol")
    users[u.id] = u
    return u
}

fun GarsanixServer.picture(c: Call): String = c.files["profile_image"]?.let { saveUpload(it) } ?: c.text("profile_image")

fun GarsanixServer.signedIn(u: User, c: Call, message: String): Map<String, Any?> {
    u.deviceType = c.text("device_type"); u.deviceToken = c.text("device_token")
    u.token = newToken()
    return ok(message, userJson(u, true))
}

fun GarsanixServer.unread(u: User) = notices.count { it.user === u && !it.read }

/** The user as SignUpModelData reads it. */
fun GarsanixServer.userJson(u: User, withToken: Boolean): Map<String, Any?> = linkedMapOf(
    "id" to u.id, "first_name" to u.firstName, "last_name" to u.lastName, "email" to u.email,
    "country_code" to u.countryCode, "phone" to u.phone, "profile_image" to u.image,
    "access_token" to (if (withToken) u.token else ""), "google_id" to u.googleId, "facebook_id" to u.facebookId,
    "isuserexist" to 1, "unread_notification_cnt" to unread(u), "unread_message_cnt" to 0,
    "is_verified" to (if (u.verified) "1" else "0"), "stripe_cust_id" to u.stripeId,
    "usersetting" to linkedMapOf<String, Any?>("id" to u.id, "user_id" to u.id) + u.settings,
    "useraddress" to linkedMapOf("id" to u.id, "user_id" to u.id, "address" to "", "postcode" to "", "city" to "",
        "state" to u.state, "country" to u.country, "u_country_code" to u.uCountryCode),
    "device_type" to u.deviceType, "device_token" to u.deviceToken, "social_signup" to u.social,
    "promocode" to (u.promo?.promocode ?: ""), "promocode_type" to (u.promo?.promocode_type ?: ""),
    "promocode_id" to (u.promo?.id ?: 0), "promocode_value" to (u.promo?.promocode_value ?: 0.0),
    "currency_code" to u.currencyCode, "currency_symbol" to u.currencySymbol
)

/** Sign-in with Facebook or Google: finds the account by its social id, then by email, else opens one. */
fun GarsanixServer.social(c: Call, facebook: Boolean): Map<String, Any?> {
    val socialId = c.text(if (facebook) "facebook_id" else "google_id")
    if (socialId.isEmpty()) refuse("Social sign-in failed, please try again")
    var u = users.values.firstOrNull { (if (facebook) it.facebookId else it.googleId) == socialId } ?: findByEmail(c.text("email"))
    if (u == null) {
        if (findByMobile(mobileKey(c.text("country_code"), c.text("phone"))) != null) refuse("This phone number is already registered")
        u = newUser(c)
    }
    if (facebook) u.facebookId = socialId else u.googleId = socialId
    u.social = 1
    if (u.image.isEmpty()) u.image = picture(c)
    u.verified = u.verified || "email:${u.email}" in verified || "mobile:${u.mobile}" in verified
    return signedIn(u, c, "Logged in successfully")
}

fun GarsanixServer.accountRoutes() {
    route("POST", "login", auth = false) { c ->
        val u = findByEmail(c.text("email"))
        if (u == null || u.password.isEmpty() || u.password != c.fields["password"]) refuse("Invalid email or password")
        signedIn(u, c, "Logged in successfully")
    }

    route("POST", "sign-up", auth = false) { c ->
        val mobile = mobileKey(c.text("country_code"), c.text("phone"))
        if (c.text("first_name").isEmpty() || c.text("email").isEmpty() || c.fields["password"].isNullOrEmpty()) {
            refuse("First name, email and password are required")
        }
        if (findByEmail(c.text("email")) != null) refuse("This email is already registered")
        if (findByMobile(mobile) != null) refuse("This phone number is already registered")
        val u = newUser(c)
        u.password = c.fields["password"]!!
        u.verified = "email:${u.email}" in verified || "mobile:$mobile" in verified
        signedIn(u, c, "Signed up successfully")
    }

    // By user id (to that user's email), or by otp_via with email or mobile_number; otptype names an account's own
    // change (editprofile, changepassword), which only its logged-in owner may ask for.
    route("POST", "getotp", auth = false) { c ->
        val byId = c.fields.containsKey("id") && !c.fields.containsKey("otp_via")
        val target = if (byId) "email:" + (users[c.int("id")] ?: refuse("User not found", 404)).email else target(c)
        if (c.text("otptype").isNotEmpty() && (c.user == null || owner(target) !== c.user)) {
            refuse("This email or mobile number does not belong to your account")
        }
        sendOtp(target)
        ok(sentTo(target))
    }

    // signupotp=1 verifies an email or number before its account exists; otherwise it also verifies the account.
    route("POST", "verifyotp", auth = false) { c ->
        val target = target(c)
        if (otps[target] == null || otps[target] != c.text("otp")) refuse("Invalid OTP")
        verified += target
        val u = owner(target)
        if (u != null && c.text("signupotp") != "1") u.verified = true
        ok("OTP verified successfully", u?.let { userJson(it, false) })
    }

    route("POST", "forgotpassword", auth = false) { c ->
        val target = target(c)
        owner(target) ?: refuse(if (target.startsWith("mobile:")) "No account found with this mobile number" else "No account found with this email")
        sendOtp(target)
        ok(sentTo(target))
    }

    route("POST", "changefpPassword", auth = false) { c ->
        val target = target(c)
        val u = owner(target) ?: refuse("Account not found", 404)
        if (otps[target] == null || otps[target] != c.text("otp")) refuse("Invalid OTP")
        if (c.fields["password"].isNullOrEmpty()) refuse("Please enter a new password")
        u.password = c.fields["password"]!!
        u.token = ""
        otps.remove(target); otps.remove("user:${u.id}")
        ok("Your password has been changed, please log in")
    }

    route("POST", "changepassword") { c ->
        val u = c.me
        if (otps["user:${u.id}"] == null || otps["user:${u.id}"] != c.text("otp")) refuse("Invalid OTP")
        if (c.fields["new_password"].isNullOrEmpty()) refuse("Please enter a new password")
        u.password = c.fields["new_password"]!!
        otps.remove("user:${u.id}")
        ok("Your password has been changed")
    }

    route("POST", "verifypassword") { c ->
        if (c.me.password.isEmpty() || c.me.password != c.fields["password"]) refuse("Incorrect password")
        ok("Password verified")
    }

    // Known by the social id of signuptype, or by the email or the phone number when they are given.
    route("POST", "isuserexist", auth = false) { c ->
        val socialId = c.text("signupid")
        val facebook = c.text("signuptype") == "facebook"
        val u = users.values.firstOrNull { socialId.isNotEmpty() && (if (facebook) it.facebookId else it.googleId) == socialId }
            ?: findByEmail(c.text("email")) ?: findByMobile(mobileKey(c.text("country_code"), c.text("phone")))
        ok(if (u == null) "User not found" else "User exists", linkedMapOf(
            "id" to (u?.id ?: 0), "first_name" to (u?.firstName ?: ""), "last_name" to (u?.lastName ?: ""),
            "email" to (u?.email ?: ""), "profile_image" to (u?.image ?: ""), "access_token" to "",
            "device_type" to (u?.deviceType ?: ""), "device_token" to (u?.deviceToken ?: ""), "phone" to (u?.phone ?: ""),
            "country_code" to (u?.countryCode ?: ""), "is_verified" to (if (u?.verified == true) "1" else "0"),
            "usersetting" to linkedMapOf("id" to (u?.id ?: 0), "user_id" to (u?.id ?: 0),
                "auto_start_task" to (u?.settings?.get("auto_start_task") ?: "no"), "auto_end_task" to (u?.settings?.get("auto_end_task") ?: "no")),
            "isuserexist" to (u != null)))
    }

    route("POST", "signupwithfb", auth = false) { c -> social(c, true) }
    route("POST", "signupwithgoogle", auth = false) { c -> social(c, false) }

    route("POST", "logout") { c ->
        c.me.token = ""
        ok("Logged out successfully")
    }

    route("POST", "getprofile") { c ->
        val u = c.me
        ok("Profile found", linkedMapOf("first_name" to u.firstName, "last_name" to u.lastName, "email" to u.email,
            "country_code" to u.countryCode, "phone" to u.phone, "profile_image" to u.image,
            "currency_code" to u.currencyCode, "currency_symbol" to u.currencySymbol))
    }

    route("POST", "editprofile") { c ->
        val u = c.me
        if (c.text("first_name").isEmpty() || c.text("email").isEmpty()) refuse("First name and email are required")
        findByEmail(c.text("email"))?.let { if (it !== u) refuse("This email is already registered") }
        findByMobile(mobileKey(c.text("country_code"), c.text("phone")))?.let { if (it !== u) refuse("This phone number is already registered") }
        u.firstName = c.text("first_name"); u.lastName = c.text("last_name"); u.email = c.text("email").lowercase()
        u.countryCode = c.text("country_code"); u.phone = c.text("phone")
        if (c.fields.containsKey("profile_image") || c.files.containsKey("profile_image")) u.image = picture(c)
        ok("Profile updated successfully", userJson(u, true))
    }

    route("POST", "updateusersetting") { c ->
        val changes = c.fields.filterKeys { it in c.me.settings }
        if (changes.isEmpty() || changes.values.any { it != "yes" && it != "no" }) refuse("Invalid setting")
        c.me.settings.putAll(changes)
        ok("Settings updated successfully")
    }

    route("GET", "users/check_location_details") { c ->
        ok("Location details", linkedMapOf("flag" to (c.me.country.isNotEmpty() && c.me.currencyCode.isNotEmpty())))
    }

    route("PUT", "users/update_location_details") { c ->
        val u = c.me
        if (c.text("country").isEmpty() || c.text("currency_code").isEmpty()) refuse("Country and currency are required")
        u.country = c.text("country"); u.state = c.text("state"); u.uCountryCode = c.text("u_country_code")
        u.currencyCode = c.text("currency_code"); u.currencySymbol = c.text("currency_symbol")
        ok("Location details updated")
    }

    // The app sends the page's title ("Aboutus", "Terms customer"...): letters and digits decide, case aside.
    route("POST", "getpage", auth = false) { c ->
        fun key(s: String) = s.lowercase().filter { it.isLetterOrDigit() }
        val page = seed.pages.firstOrNull { key(it.name) == key(c.text("name")) } ?: refuse("Page not found", 404)
        val spanish = c.spanish && page.title_sp.isNotEmpty()
        ok("Page found", linkedMapOf("description" to (if (spanish) page.description_sp else page.description),
            "title" to (if (spanish) page.title_sp else page.title)))
    }

    route("POST", "getversion", auth = false) { _ ->
        ok("App version", linkedMapOf("version" to seed.versions.map { linkedMapOf("version" to it) }, "url" to seed.store_url))
    }
}
