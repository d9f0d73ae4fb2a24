// Backend stand-in, services part: categories, providers on the map, provider profiles and reviews, service
// requests and their work states, payment summaries and payments, recurring history, saved card and promo codes.
// Card and PayPal payments succeed only for what a test has accepted (GarsanixServer.acceptCardToken,
// acceptPaypalTransaction); the provider's side is played through GarsanixServer.setRequestStatus.
package com.garsanix.server

import java.text.SimpleDateFormat
import java.time.LocalDate
import java.util.Date
import java.util.Locale
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

private val BUSY = setOf("started_not_accepted", "in_progress", "pause", "end_not_accepted")

fun GarsanixServer.provider(id: Int) = providers[id] ?: refuse("Provider not found", 404)

fun GarsanixServer.myRequest(c: Call): ServiceRequest {
    val r = requests[c.int("request_id")]
    if (r == null || r.user !== c.me) refuse("Request not found", 404)
    return r
}

fun myVisit(r: ServiceRequest, c: Call): Visit = r.visits.firstOrNull { it.id == c.int("history_id") } ?: refuse("Service not found", 404)

/** "0" not available, "1" available, "2" busy with a service. */
fun GarsanixServer.availability(sp: SeedProvider) = when {
    !(availability[sp.id] ?: sp.available) -> "0"
    requests.values.any { it.sp === sp && it.status == "accepted" && it.task in BUSY } -> "2"
    else -> "1"
}

fun GarsanixServer.rating(sp: SeedProvider): Pair<String, Int> {
    val mine = reviews.filter { it.spId == sp.id }
    return (if (mine.isEmpty()) "0" else String.format(Locale.US, "%.1f", mine.sumOf { it.rating } / mine.size)) to mine.size
}

fun rateFor(sp: SeedProvider, categoryIds: Collection<Int>) =
    (sp.categories.firstOrNull { it.category_id in categoryIds } ?: sp.categories.firstOrNull())?.rate ?: 0.0

/** Great-circle distance in miles. */
fun miles(lat1: Double, lng1: Double, lat2: Double, lng2: Double): Double {
    val a = sin(Math.toRadians(lat2 - lat1) / 2).pow(2) +
        cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) * sin(Math.toRadians(lng2 - lng1) / 2).pow(2)
    return 2 * 3958.8 * asin(sqrt(a))
}

/** The request's state as the app's screens compare it: pending, rejected, or the work state once accepted. */
fun shown(r: ServiceRequest?) = when (r?.status) {
    "pending", "rejected" -> r.status
    "accepted", "completed" -> r.task
    else -> ""
}

/** Worked seconds of a visit, pauses left out (up to now while it runs). */
fun GarsanixServer.seconds(v: Visit): Long {
    val now = clock()
    val paused = v.paused + if (v.pausedAt > 0) now - v.pausedAt else 0
    return if (v.start == 0L) 0 else max(0L, ((if (v.end > 0) v.end else now) - v.start - paused) / 1000)
}

fun GarsanixServer.labour(r: ServiceRequest, v: Visit) = round2(r.rate * seconds(v) / 3600.0)

fun discount(promo: SeedPromo?, labour: Double) = when (promo?.promocode_type) {
    null -> 0.0
    "percentage" -> round2(labour * promo.promocode_value / 100)
    else -> min(promo.promocode_value, labour)
}

fun promoValid(p: SeedPromo) = LocalDate.now().toString().let { it >= p.start_date && it <= p.end_date }

fun num(x: Double) = if (x == Math.floor(x)) x.toLong().toString() else x.toString()

/** Start, end, worked seconds, payment and description that a request shows: a whole ended recurring service, else its latest visit. */
class Span(val start: Long, val end: Long, val seconds: Long, val paid: String, val payment: String, val description: String, val historyId: Int)

fun GarsanixServer.span(v: Visit) =
    Span(v.start, v.end, seconds(v), if (v.paid) money(v.amount) else "", if (v.paid) "paid" else "pending", v.description, v.id)

fun GarsanixServer.span(r: ServiceRequest?): Span {
    if (r == null) return Span(0, 0, 0, "", "", "", 0)
    val v = r.visit ?: return Span(0, 0, 0, "", "pending", "", 0)
    if (r.recurring != "recurring" || r.status != "completed") return span(v)
    return Span(r.visits.first().start, r.endedAt, r.visits.sumOf { seconds(it) }, money(r.visits.sumOf { it.amount }),
        "paid", v.description, v.id)
}

fun ms(x: Long) = if (x > 0) x.toString() else ""

fun GarsanixServer.categoryNames(id: Int): Pair<String, String> = (categories[id]?.name ?: "") to (categories[id]?.name_sp ?: "")

/** A provider with the user's latest request to it (or none), as SPProfileData reads it. */
fun GarsanixServer.profileJson(sp: SeedProvider, categoryId: Int, r: ServiceRequest?): Map<String, Any?> {
    val s = span(r)
    val (average, count) = rating(sp)
    val (name, nameSp) = categoryNames(categoryId)
    return linkedMapOf(
        "first_name" to sp.first_name, "last_name" to sp.last_name, "email" to sp.email, "profile_image" to image("sp-${sp.id}"),
        "average_rating" to average, "total_reviews" to count, "is_available" to availability(sp), "about_me" to sp.about_me,
        "category_name" to name, "category_name_sp" to nameSp, "country_code" to sp.country_code, "phone" to sp.phone,
        "spcategories" to sp.categories.mapNotNull { categories[it.category_id] }.map {
            linkedMapOf("category_id" to it.id, "category_name" to it.name, "category_name_sp" to it.name_sp)
        },
        "spimages" to (1..sp.photos).map { linkedMapOf("image_id" to sp.id * 100 + it, "image_url" to image("sp-${sp.id}-$it")) },
        "userrequests" to linkedMapOf("type" to (r?.type ?: ""), "status" to shown(r)),
        "datetime" to (r?.createdSec?.toString() ?: ""), "starttime" to ms(s.start), "duration" to s.seconds.toString(),
        "endtime" to ms(s.end), "payment_status" to s.payment, "paid_amount" to s.paid, "sp_user_id" to sp.id,
        "rate" to (r?.rate ?: rateFor(sp, listOf(categoryId))), "status" to shown(r),
        "review_submitted" to (if (r?.reviewed == true) "yes" else "no"), "request_type" to (r?.type ?: ""),
        "request_id" to (r?.id ?: 0), "recurring_type" to (r?.recurring ?: ""), "history_id" to s.historyId,
        "company_name" to sp.company_name, "company_id" to sp.company_id, "description" to s.description
    )
}

/** A finished request, or one visit of a recurring one, as CompletedServiceDetailsData reads it. */
fun GarsanixServer.completedJson(r: ServiceRequest, only: Visit?): Map<String, Any?> {
    val s = if (only != null) span(only) else span(r)
    val visits = if (only != null) listOf(only) else r.visits
    val promo = visits.lastOrNull { it.promo != null }?.promo ?: if (visits.any { !it.paid }) r.user.promo else null
    val (average, count) = rating(r.sp)
    val (name, nameSp) = categoryNames(r.categoryId)
    // request_type and status tell of the user's open request to this provider, if any (a new booking).
    val open = requests.values.lastOrNull { it.user === r.user && it.sp === r.sp && it.open }
    return linkedMapOf(
        "id" to r.id, "user_id" to r.user.id, "sp_user_id" to r.sp.id, "category_id" to r.categoryId,
        "datetime" to r.createdSec.toString(), "starttime" to ms(s.start), "endtime" to ms(s.end), "duration" to s.seconds.toString(),
        "labour_amount" to money(visits.sumOf { labour(r, it) }), "promocode" to (promo?.promocode ?: ""),
        "promocode_type" to (promo?.promocode_type ?: ""), "payment_status" to s.payment,
        "promocode_value" to (promo?.promocode_value?.let { num(it) } ?: "0"), "other_amount" to money(visits.sumOf { it.other }),
        "tip" to visits.sumOf { it.tip }, "app_fee" to "0.00", "paid_amount" to (s.paid.ifEmpty { "0.00" }),
        "promocode_amount_for_user" to visits.sumOf { it.discount }, "first_name" to r.sp.first_name, "last_name" to r.sp.last_name,
        "review_submitted" to (if (r.reviewed) "yes" else "no"), "profile_image" to image("sp-${r.sp.id}"),
        "country_code" to r.sp.country_code, "phone" to r.sp.phone, "email" to r.sp.email, "refund_percentage" to "0",
        "refund_status" to "", "refund_amount" to 0.0, "average_rating" to average, "total_reviews" to count,
        "category_name" to name, "category_name_sp" to nameSp, "rate" to r.rate, "is_available" to availability(r.sp),
        "recurring_type" to r.recurring, "request_type" to (open?.type ?: ""), "status" to shown(open),
        "company_id" to r.sp.company_id, "company_name" to r.sp.company_name, "description" to s.description
    )
}

fun GarsanixServer.summaryJson(r: ServiceRequest, v: Visit): Map<String, Any?> {
    val labour = labour(r, v)
    val promo = if (v.paid) v.promo else r.user.promo?.takeIf { promoValid(it) }
    return linkedMapOf(
        "labour_amount" to labour, "other_amount" to v.other,
        "total_amount" to round2(max(0.0, labour + v.other - discount(promo, labour))),
        "paid_amount" to (if (v.paid) v.amount else 0.0), "promocode" to (promo?.promocode ?: ""),
        "promocode_value" to (promo?.promocode_value?.let { num(it) } ?: "0"), "promocode_type" to (promo?.promocode_type ?: ""),
        "description" to v.description, "payment_status" to (if (v.paid) "paid" else "pending")
    )
}

/** Pays visit [v] once its end is accepted: service charge less the promo, plus other costs and tip. */
fun GarsanixServer.pay(c: Call, r: ServiceRequest, v: Visit, how: String): Map<String, Any?> {
    if (v !== r.visit || r.task != "end_accepted") refuse("The service has not ended yet")
    if (v.paid) refuse("This service is already paid")
    val tip = c.text("tip").toDoubleOrNull()?.takeIf { it >= 0 } ?: refuse("Invalid tip")
    val promo = c.me.promo?.takeIf { it.id == c.int0("promocode_id") && promoValid(it) }
    val labour = labour(r, v)
    v.promo = promo; v.discount = discount(promo, labour); v.tip = tip
    v.amount = round2(max(0.0, labour + v.other - v.discount) + tip); v.paid = true
    if (promo != null) { c.me.usedPromos += promo.id; c.me.promo = null }
    if (r.recurring == "recurring") r.task = "not_started" else r.status = "completed"
    println("[server] request ${r.id} visit ${v.id} paid ${money(v.amount)} by $how")
    return ok("Payment successful")
}

fun promoJson(p: SeedPromo) = linkedMapOf(
    "id" to p.id, "promocode" to p.promocode, "description" to p.description, "promocode_for" to p.promocode_for,
    "promocode_type" to p.promocode_type, "promocode_value" to p.promocode_value, "start_date" to p.start_date,
    "end_date" to p.end_date, "usage" to p.usage, "status" to "active", "createdAt" to p.created_at
)

fun GarsanixServer.promo(c: Call): SeedPromo =
    seed.promocodes.firstOrNull { it.promocode.equals(c.text("promocode"), ignoreCase = true) && it.promocode_for == c.text("promocode_for") }
        ?.takeIf { promoValid(it) } ?: refuse("Invalid promo code")

fun GarsanixServer.serviceRoutes() {
    route("POST", "category", auth = false) { c ->
        val list = seed.categories.filter { it.parent_id == 0 }.map { cat ->
            linkedMapOf("id" to cat.id, "category_name" to cat.name, "category_name_sp" to cat.name_sp,
                "category_image" to image("category-${cat.id}"), "category_type" to cat.type, "parent_id" to 0,
                "subcategorycount" to seed.categories.count { it.parent_id == cat.id })
        }
        ok("Categories", list) + ("unread_notification_cnt" to (c.user?.let { unread(it) } ?: 0))
    }

    route("POST", "getsubcategorylist", auth = false) { c ->
        val parent = categories[c.int("category_id")] ?: refuse("Category not found", 404)
        ok("Subcategories", seed.categories.filter { it.parent_id == parent.id }.map {
            linkedMapOf("id" to it.id, "category_name" to it.name, "category_name_sp" to it.name_sp,
                "category_image" to image("category-${it.id}"), "category_type" to it.type, "parent_id" to it.parent_id)
        })
    }

    // Providers of the category (or of its subcategories) within radius miles of the point, nearest first.
    route("POST", "getmapdata", auth = false) { c ->
        val lat = c.dbl("latitude"); val lng = c.dbl("longitude"); val radius = c.dbl("radius")
        val ids = setOf(c.int("cat_id")) + seed.categories.filter { it.parent_id == c.int("cat_id") }.map { it.id }
        val list = providers.values.filter { sp -> sp.categories.any { it.category_id in ids } }
            .map { it to miles(lat, lng, it.latitude, it.longitude) }
            .filter { (sp, d) -> d <= radius && (c.text("sp_user_type") != "available" || availability(sp) == "1") }
            .sortedBy { it.second }
            .map { (sp, d) ->
                linkedMapOf("id" to sp.id, "first_name" to sp.first_name, "last_name" to sp.last_name,
                    "profile_image" to image("sp-${sp.id}"), "average_rating" to rating(sp).first,
                    "latitude" to sp.latitude.toString(), "longitude" to sp.longitude.toString(),
                    "is_available" to availability(sp), "rate" to rateFor(sp, ids), "distance" to round2(d))
            }
        ok(if (list.isEmpty()) "No providers found in this area" else "Providers found", list)
    }

    route("POST", "getspprofile") { c ->
        val sp = provider(c.int("sp_user_id"))
        val r = requests.values.lastOrNull { it.user === c.me && it.sp === sp && it.status != "cancelled" }
        ok("Provider profile", profileJson(sp, c.int0("cat_id"), r))
    }

    route("POST", "getrequestdetailforuser") { c ->
        val r = myRequest(c)
        ok("Request details", profileJson(r.sp, r.categoryId, r))
    }

    route("POST", "getspreviewlist", auth = false) { c ->
        val sp = provider(c.int("sp_user_id"))
        val (rows, last) = page(reviews.filter { it.spId == sp.id }, c.int0("last_id")) { it.id }
        ok("Reviews", linkedMapOf("list" to rows.map {
            linkedMapOf("id" to it.id, "rating" to it.rating, "review" to it.text, "sp_user_id" to it.spId, "created_at" to it.createdAt,
                "users" to linkedMapOf("id" to it.reviewerId, "first_name" to it.firstName, "last_name" to it.lastName, "profile_image" to it.image))
        }, "last_id" to last))
    }

    route("POST", "makerequesttosp") { c ->
        val sp = provider(c.int("sp_user_id"))
        val type = c.text("type")
        val recurring = c.text("recurring_type")
        if (type != "request" && type != "touch") refuse("Invalid request type")
        if (recurring != "recurring" && recurring != "non_recurring") refuse("Invalid recurring type")
        val offer = sp.categories.firstOrNull { it.category_id == c.int("category_id") } ?: refuse("This provider does not offer this service")
        if (requests.values.any { it.user === c.me && it.sp === sp && it.open }) refuse("You already have an open request with this provider")
        if (type == "request" && availability(sp) != "1") refuse("This provider is not available right now")
        val r = ServiceRequest(nextId(), c.me, sp, offer.category_id, type, recurring, offer.rate, clock() / 1000)
        requests[r.id] = r
        ok(if (type == "touch") "Your touch request has been sent" else "Your request has been sent", linkedMapOf("request_id" to r.id))
    }

    route("POST", "cancelservicerequest") { c ->
        val r = myRequest(c)
        if (r.status != "pending" && !(r.status == "accepted" && r.task == "not_started" && r.visits.isEmpty())) {
            refuse("This request can no longer be cancelled")
        }
        r.status = "cancelled"
        ok("Your request has been cancelled")
    }

    // upcoming: pending or accepted requests of the recurring type; completed: paid or ended ones of either type,
    // since the completed list shows recurring services with their work history too.
    route("POST", "getuserservicerequest") { c ->
        val mine = requests.values.filter { it.user === c.me }
        val chosen = when (c.text("status")) {
            "upcoming" -> mine.filter { it.open && it.recurring == c.text("recurring_type") }
            "completed" -> mine.filter { it.status == "completed" }
            else -> refuse("Invalid status")
        }
        val (rows, last) = page(chosen, c.int0("last_id")) { it.id }
        ok("Requests", linkedMapOf("list" to rows.map { r ->
            linkedMapOf("request_id" to r.id, "sp_user_id" to r.sp.id, "datetime" to r.createdSec.toString(),
                "first_name" to r.sp.first_name, "last_name" to r.sp.last_name, "profile_image" to image("sp-${r.sp.id}"),
                "category_name" to categoryNames(r.categoryId).first, "category_name_sp" to categoryNames(r.categoryId).second,
                "category_id" to r.categoryId, "status" to r.status, "rate" to r.rate,
                "amount" to money(r.visits.sumOf { it.amount }), "recurring_type" to r.recurring, "task_status" to r.task)
        }, "last_id" to last))
    }

    // The user's side of the work: accept the start (in_progress, with its starttime), reject it (started_rejected),
    // accept the end (end_accepted, with its endtime) or reject it (in_progress again).
    route("POST", "updatetaskstatus") { c ->
        val r = myRequest(c)
        val v = r.visit
        val status = c.text("status")
        when {
            v == null -> refuse("The service has not started yet")
            status == "in_progress" && r.task == "started_not_accepted" -> c.text("starttime").toLongOrNull()?.takeIf { it > 0 }?.let { v.start = it }
            status == "in_progress" && r.task == "end_not_accepted" -> v.end = 0
            status == "started_rejected" && r.task == "started_not_accepted" -> r.visits.remove(v)
            status == "end_accepted" && r.task == "end_not_accepted" -> c.text("endtime").toLongOrNull()?.takeIf { it > v.start }?.let { v.end = it }
            else -> refuse("This change is not possible now")
        }
        r.task = status
        ok("Status updated successfully")
    }

    route("POST", "getpaymentsummary") { c ->
        val r = myRequest(c)
        ok("Payment summary", summaryJson(r, r.visit ?: refuse("The service has not started yet")))
    }

    route("POST", "getrecurringpaymentsummary") { c ->
        val r = myRequest(c)
        ok("Payment summary", summaryJson(r, myVisit(r, c)))
    }

    route("POST", "confirmpayment") { c ->
        val r = myRequest(c)
        if (c.me.card == null) refuse("Your card was declined")
        pay(c, r, r.visit ?: refuse("The service has not started yet"), "card")
    }

    route("POST", "confirmrecurringpayment") { c ->
        val r = myRequest(c)
        if (c.me.card == null) refuse("Your card was declined")
        pay(c, r, myVisit(r, c), "card")
    }

    route("POST", "payout-to-provider") { c ->
        val r = myRequest(c)
        if (!paypalPaid.contains(c.text("transaction_id"))) refuse("The PayPal payment was not completed")
        pay(c, r, r.visit ?: refuse("The service has not started yet"), "PayPal").also { paypalPaid.remove(c.text("transaction_id")) }
    }

    route("POST", "payout-to-provider-recurring") { c ->
        val r = myRequest(c)
        if (!paypalPaid.contains(c.text("transaction_id"))) refuse("The PayPal payment was not completed")
        pay(c, r, myVisit(r, c), "PayPal").also { paypalPaid.remove(c.text("transaction_id")) }
    }

    route("POST", "endrecurringservice") { c ->
        val r = myRequest(c)
        if (r.recurring != "recurring" || r.status != "accepted") refuse("This is not a running recurring service")
        if (r.visits.none { it.paid }) refuse("No service has been completed yet")
        if (r.task != "not_started" && r.task != "started_rejected") refuse("Please finish and pay the current service first")
        r.status = "completed"; r.task = "end_accepted"; r.endedAt = clock()
        ok("Your recurring service has ended")
    }

    route("POST", "getcompletedservicedetailforuser") { c -> ok("Service details", completedJson(myRequest(c), null)) }

    route("POST", "getcompletedrecurringdetailforuser") { c ->
        val r = myRequest(c)
        ok("Service details", completedJson(r, myVisit(r, c)))
    }

    route("POST", "getrecurringrequesthistory") { c ->
        val format = SimpleDateFormat("MMM dd, yyyy", Locale.US)
        val days = myRequest(c).visits.filter { it.end > 0 }.groupBy { format.format(Date(it.start)) }
        ok("Work history", linkedMapOf("list" to days.map { (day, visits) ->
            linkedMapOf("workingDate" to day, "timeSlot" to visits.map {
                linkedMapOf("history_id" to it.id, "starttime" to it.start.toString(), "endtime" to it.end.toString())
            })
        }))
    }

    route("POST", "addspreview") { c ->
        val r = myRequest(c)
        if (r.status != "completed") refuse("You can review a service once it is paid")
        if (r.reviewed) refuse("You have already reviewed this service")
        val rating = c.dbl("rating")
        if (rating <= 0 || rating > 5) refuse("Please give a rating from 1 to 5")
        val u = c.me
        reviews += Review(nextId(), r.sp.id, r.categoryId, rating, c.text("review"), u.id, u.firstName, u.lastName, u.image, stamp(clock()))
        r.reviewed = true
        ok("Thank you for your review")
    }

    route("POST", "addccdetail") { c ->
        val card = cardTokens.remove(c.text("cc_token")) ?: refuse("Your card was declined")
        c.me.card = card
        if (c.me.stripeId.isEmpty()) c.me.stripeId = "cus_" + newToken().replace("-", "").take(14)
        ok("Card saved successfully", linkedMapOf("stripe_cust_id" to c.me.stripeId))
    }

    route("POST", "getccdetail") { c ->
        val card = c.me.card ?: refuse("No card saved", 404)
        ok("Card details", linkedMapOf("last4" to card.last4, "exp_month" to card.expMonth, "exp_year" to card.expYear))
    }

    route("POST", "getpromocodedetail") { c -> ok("Promo code", promoJson(promo(c))) }

    route("POST", "addpromocodeforuser") { c ->
        val p = promo(c)
        if (p.usage == "1" && p.id in c.me.usedPromos) refuse("You have already used this promo code")
        c.me.promo = p
        ok("Promo code applied successfully", promoJson(p))
    }
}
