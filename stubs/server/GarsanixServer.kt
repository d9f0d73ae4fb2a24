// Stand-in for the app's REST backend (retrofit/ApiServiceInterface.kt), which can't be had here: a small HTTP
// server on a free localhost port, with its state in memory and its fixed content read from garsanix-data.json
// beside this file. This file holds the plumbing (routes, headers, bodies, start/stop) and the methods a test calls
// to play the provider's app; Accounts.kt, Services.kt and Support.kt hold the endpoints.
package com.garsanix.server

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.SecureRandom
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import javax.imageio.ImageIO

/** The header value APIServices sends as `x_api` (RequestParameters.H_XAPI_KEY). */
const val API_KEY = "garsanix_user_app"
private const val PAGE = 10

/** A refused call: answered with HTTP 200 and this status and message in the JSON, as the app reads them. */
class Refused(message: String, val status: Int = 400) : Exception(message)

fun refuse(message: String, status: Int = 400): Nothing = throw Refused(message, status)

/** One call as a handler sees it: form or multipart fields, uploaded files, the logged-in user (if any), its language. */
class Call(val fields: Map<String, String>, val files: Map<String, ByteArray>, val user: User?, val spanish: Boolean) {
    val me: User get() = user ?: refuse("Please log in", 401)
    fun text(name: String) = fields[name]?.trim() ?: ""
    fun int(name: String) = text(name).toIntOrNull() ?: refuse("Invalid $name")
    fun int0(name: String) = text(name).toIntOrNull() ?: 0
    fun dbl(name: String) = text(name).toDoubleOrNull() ?: refuse("Invalid $name")
}

class Route(val method: String, val auth: Boolean, val run: (Call) -> Map<String, Any?>)

// Fixed content, as the data file holds it.
class SeedCategory(val id: Int = 0, val name: String = "", val name_sp: String = "", val type: String = "", val parent_id: Int = 0)
class SeedOffer(val category_id: Int = 0, val rate: Double = 0.0)
class SeedProvider(
    val id: Int = 0, val first_name: String = "", val last_name: String = "", val email: String = "",
    val country_code: String = "", val phone: String = "", val about_me: String = "", val company_id: Int = 0,
    val company_name: String = "", val latitude: Double = 0.0, val longitude: Double = 0.0, val available: Boolean = true,
    val categories: List<SeedOffer> = emptyList(), val photos: Int = 0
)
class SeedReview(val sp_user_id: Int = 0, val category_id: Int = 0, val rating: Double = 0.0, val review: String = "",
                 val reviewer_id: Int = 0, val reviewer: String = "", val created_at: String = "")
class SeedPromo(val id: Int = 0, val promocode: String = "", val description: String = "", val promocode_for: String = "",
                val promocode_type: String = "", val promocode_value: Double = 0.0, val start_date: String = "",
                val end_date: String = "", val usage: String = "", val created_at: String = "")
class SeedPage(val name: String = "", val title: String = "", val description: String = "", val title_sp: String = "",
               val description_sp: String = "")
class SeedData(
    val categories: List<SeedCategory> = emptyList(), val providers: List<SeedProvider> = emptyList(),
    val reviews: List<SeedReview> = emptyList(), val promocodes: List<SeedPromo> = emptyList(),
    val pages: List<SeedPage> = emptyList(), val versions: List<String> = emptyList(), val store_url: String = "",
    val notification_texts: Map<String, List<String>> = emptyMap()
)

// State that calls change.
class User(val id: Int) {
    var firstName = ""; var lastName = ""; var email = ""; var countryCode = ""; var phone = ""; var password = ""
    var image = ""; var token = ""; var googleId = ""; var facebookId = ""; var verified = false; var social = 0
    var deviceType = ""; var deviceToken = ""; var country = ""; var state = ""; var uCountryCode = ""
    var currencyCode = ""; var currencySymbol = ""; var stripeId = ""; var card: Card? = null; var promo: SeedPromo? = null
    val usedPromos = HashSet<Int>()
    val settings = linkedMapOf("auto_start_task" to "no", "fingerprint_facial_setting" to "no", "auto_end_task" to "no")
    val mobile get() = mobileKey(countryCode, phone)
}

class Card(val last4: String, val expMonth: Int, val expYear: Int)

/** One stretch of work: a one-time request has one, a recurring request one per day of service (its history_id). */
class Visit(val id: Int) {
    var start = 0L; var end = 0L; var paused = 0L; var pausedAt = 0L; var other = 0.0; var description = ""
    var paid = false; var amount = 0.0; var tip = 0.0; var promo: SeedPromo? = null; var discount = 0.0
}

/** status: pending, accepted, rejected, touched, cancelled, completed; task: the provider's work state. */
class ServiceRequest(val id: Int, val user: User, val sp: SeedProvider, val categoryId: Int, val type: String,
                     val recurring: String, val rate: Double, val createdSec: Long) {
    var status = "pending"; var task = "not_started"; var reviewed = false; var endedAt = 0L
    val visits = ArrayList<Visit>()
    val visit: Visit? get() = visits.lastOrNull()
    val open get() = status == "pending" || status == "accepted"
}

class Review(val id: Int, val spId: Int, val categoryId: Int, val rating: Double, val text: String, val reviewerId: Int,
             val firstName: String, val lastName: String, val image: String, val createdAt: String)

class Notice(val id: Int, val user: User, val kind: String, val msg: String, val msgSp: String, val at: Long,
             val sp: SeedProvider?, val req: ServiceRequest?, val threadId: Int) {
    var read = false
}

class SupportThread(val id: Int, val user: User, val subject: String, val at: Long) {
    val messages = ArrayList<SupportMessage>()
}

class SupportMessage(val id: Int, val threadId: Int, val by: String, val text: String, val at: Long)

/** "+52", "5512345678" and "+52-55 1234 5678" all give "52-5512345678". */
fun mobileKey(countryCode: String, phone: String) = countryCode.filter { it.isDigit() } + "-" + phone.filter { it.isDigit() }

fun normMobile(mobile: String) =
    if (mobile.contains('-')) mobileKey(mobile.substringBefore('-'), mobile.substringAfter('-')) else mobile.filter { it.isDigit() }

fun round2(x: Double) = Math.round(x * 100) / 100.0
fun money(x: Double) = String.format(Locale.US, "%.2f", x)

class GarsanixServer @JvmOverloads constructor(dataFile: File = defaultDataFile()) {
    val seed: SeedData = Gson().fromJson(dataFile.readText(), SeedData::class.java)
    val categories = seed.categories.associateBy { it.id }
    val providers = seed.providers.associateBy { it.id }
    val users = LinkedHashMap<Int, User>()
    val requests = LinkedHashMap<Int, ServiceRequest>()
    val reviews = ArrayList<Review>()
    val notices = ArrayList<Notice>()
    val threads = LinkedHashMap<Int, SupportThread>()
    /** Last OTP per target ("email:x", "mobile:cc-n", "user:id"). */
    val otps = HashMap<String, String>()
    /** Targets whose OTP was verified, so sign-up can mark the account verified. */
    val verified = HashSet<String>()
    val availability = HashMap<Int, Boolean>()
    val cardTokens = HashMap<String, Card>()
    val paypalPaid = HashSet<String>()
    val uploads = HashMap<String, ByteArray>()
    val routes = HashMap<String, Route>()
    /** The server's clock in ms; a test may replace it to let time pass. */
    var clock: () -> Long = { System.currentTimeMillis() }
    private var lastId = 1000
    private val random = SecureRandom()
    private val json = GsonBuilder().disableHtmlEscaping().create()
    private var http: HttpServer? = null
    private var pool: ExecutorService? = null

    init {
        seed.reviews.forEach {
            val name = it.reviewer.split(' ', limit = 2)
            reviews += Review(nextId(), it.sp_user_id, it.category_id, it.rating, it.review, it.reviewer_id, name[0],
                name.getOrElse(1) { "" }, "", it.created_at)
        }
        accountRoutes()
        serviceRoutes()
        supportRoutes()
    }

    val port get() = http?.address?.port ?: 0
    val baseUrl get() = "http://127.0.0.1:$port/"

    /** Starts on [port] (0: a free one) and returns the port. */
    @JvmOverloads
    fun start(port: Int = 0): Int {
        val server = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0)
        pool = Executors.newCachedThreadPool { r -> Thread(r, "garsanix-server").apply { isDaemon = true } }
        server.executor = pool
        server.createContext("/") { handle(it) }
        server.start()
        http = server
        return server.address.port
    }

    fun stop() {
        http?.stop(0)
        pool?.shutdownNow()
        http = null
    }

    fun route(method: String, path: String, auth: Boolean = true, run: (Call) -> Map<String, Any?>) {
        routes[path] = Route(method, auth, run)
    }

    fun nextId() = ++lastId
    fun newOtp() = (100000 + random.nextInt(900000)).toString()
    fun newToken() = UUID.randomUUID().toString()
    fun stamp(ms: Long): String =
        SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date(ms))
    fun image(name: String) = baseUrl + "files/" + name + ".png"

    fun ok(message: String, data: Any? = null): Map<String, Any?> =
        if (data == null) linkedMapOf("status" to 200, "message" to message)
        else linkedMapOf("status" to 200, "message" to message, "data" to data)

    // ---- test hooks: what the provider's app, the card processor, PayPal and support staff would do ----

    /** The last OTP sent to [who]: an email, a mobile number ("cc-number") or a user id. */
    fun lastOtp(who: String): String? = synchronized(this) {
        otps["user:$who"] ?: otps["email:" + who.trim().lowercase()] ?: otps["mobile:" + normMobile(who)]
    }

    /**
     * Plays the provider's app on request [requestId]: "accepted", "rejected", "touch_back", "started_not_accepted"
     * (start), "pause", "in_progress" (resume), "end_not_accepted" (end, with the other costs and a description).
     * Throws IllegalStateException when the request's state doesn't allow it.
     */
    @JvmOverloads
    fun setRequestStatus(requestId: Int, status: String, otherAmount: Double = 0.0, description: String = "") =
        synchronized(this) {
            val r = requests[requestId] ?: error("No request $requestId")
            val now = clock()
            fun need(allowed: Boolean) = check(allowed) { "Request $requestId can't go from ${r.status}/${r.task} to $status" }
            when (status) {
                "accepted" -> { need(r.status == "pending" && r.type == "request"); r.status = "accepted"; r.task = "not_started" }
                "rejected" -> { need(r.status == "pending"); r.status = "rejected" }
                "touch_back" -> { need(r.status == "pending" && r.type == "touch"); r.status = "touched" }
                "started_not_accepted" -> {
                    need(r.status == "accepted" && (r.task == "not_started" || r.task == "started_rejected"))
                    r.visits += Visit(nextId()).also { it.start = now }
                    r.task = if (r.user.settings["auto_start_task"] == "yes") "in_progress" else status
                }
                "pause" -> { need(r.task == "in_progress"); r.visit!!.pausedAt = now; r.task = status }
                "in_progress" -> {
                    need(r.task == "pause")
                    val v = r.visit!!
                    v.paused += now - v.pausedAt; v.pausedAt = 0; r.task = status
                }
                "end_not_accepted" -> {
                    need(r.task == "in_progress" || r.task == "pause")
                    val v = r.visit!!
                    if (v.pausedAt > 0) { v.paused += now - v.pausedAt; v.pausedAt = 0 }
                    v.end = now; v.other = otherAmount; v.description = description
                    r.task = if (r.user.settings["auto_end_task"] == "yes") "end_accepted" else status
                }
                else -> error("Unknown provider status $status")
            }
            val kind = mapOf("accepted" to "request_accepted", "rejected" to "request_rejected", "touch_back" to "touch_back",
                "started_not_accepted" to "service_started", "pause" to "service_pause", "in_progress" to "service_resume",
                "end_not_accepted" to "service_completion")[status]!!
            notify(r.user, kind, r.sp, r, 0)
        }

    /** Sets whether provider [spId] is available (1) or not (0); busy (2) follows from a service in progress. */
    fun setProviderAvailable(spId: Int, available: Boolean) = synchronized(this) { availability[spId] = available }

    /** The card processor accepts [token] for a card ending in [last4]; any other token is declined. */
    fun acceptCardToken(token: String, last4: String, expMonth: Int, expYear: Int) =
        synchronized(this) { cardTokens[token] = Card(last4, expMonth, expYear) }

    /** PayPal reports [transactionId] as paid; any other transaction counts as unpaid. */
    fun acceptPaypalTransaction(transactionId: String) = synchronized(this) { paypalPaid += transactionId }

    /** Support staff answers thread [threadId]; the user gets a notification. */
    fun supportReply(threadId: Int, message: String) = synchronized(this) {
        val t = threads[threadId] ?: error("No thread $threadId")
        t.messages += SupportMessage(nextId(), t.id, "admin", message, clock())
        notify(t.user, "support_reply", null, null, t.id)
    }

    fun notify(user: User, kind: String, sp: SeedProvider?, req: ServiceRequest?, threadId: Int) {
        val texts = seed.notification_texts[kind] ?: listOf(kind, kind)
        val name = if (sp == null) "" else sp.first_name + " " + sp.last_name
        notices += Notice(nextId(), user, kind, texts[0].replace("%s", name), texts.getOrElse(1) { texts[0] }.replace("%s", name),
            clock(), sp, req, threadId)
    }

    // ---- HTTP ----

    private fun handle(ex: HttpExchange) {
        try {
            val path = ex.requestURI.path.trimStart('/')
            if (ex.requestMethod == "GET" && path.startsWith("files/")) return serveFile(ex, path.removePrefix("files/"))
            val (code, body) = synchronized(this) { answer(ex, path) }
            println("[server] ${ex.requestMethod} /$path -> $code ${body.substringBefore(",\"data\"").take(120)}")
            send(ex, code, "application/json; charset=utf-8", body.toByteArray())
        } catch (e: Exception) {
            e.printStackTrace()
            send(ex, 500, "application/json", json.toJson(mapOf("status" to 500, "message" to "Server error")).toByteArray())
        }
    }

    private fun answer(ex: HttpExchange, path: String): Pair<Int, String> {
        val route = routes[path] ?: return 404 to json.toJson(mapOf("status" to 404, "message" to "Unknown endpoint /$path"))
        if (route.method != ex.requestMethod) return 405 to json.toJson(mapOf("status" to 405, "message" to "Method not allowed"))
        val headers = ex.requestHeaders
        if (headers.getFirst("x_api") != API_KEY) return 403 to json.toJson(mapOf("status" to 403, "message" to "Invalid API key"))
        // A logged-in call sends its id and access token: both must match, or the session is over (HTTP 401).
        val id = headers.getFirst("id")
        val user = if (id == null) null else users[id.toIntOrNull()]
        if ((id != null && (user == null || user.token.isEmpty() || user.token != headers.getFirst("access_token"))) ||
            (route.auth && user == null)) {
            return 401 to json.toJson(mapOf("status" to 401, "message" to "Your session has expired, please log in again"))
        }
        val (fields, files) = body(ex)
        return try {
            200 to json.toJson(route.run(Call(fields, files, user, headers.getFirst("language") == "es")))
        } catch (e: Refused) {
            (if (e.status == 401) 401 else 200) to json.toJson(mapOf("status" to e.status, "message" to e.message))
        }
    }

    private fun body(ex: HttpExchange): Pair<Map<String, String>, Map<String, ByteArray>> {
        val bytes = ex.requestBody.readBytes()
        val type = ex.requestHeaders.getFirst("Content-Type") ?: ""
        if (type.startsWith("multipart/")) return multipart(bytes, type.substringAfter("boundary=").substringBefore(';').trim('"'))
        val fields = String(bytes, Charsets.UTF_8).split('&').filter { it.isNotEmpty() }.associate {
            URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
        }
        return fields to emptyMap()
    }

    /** Parts with a filename are files; the others are text fields. */
    private fun multipart(bytes: ByteArray, boundary: String): Pair<Map<String, String>, Map<String, ByteArray>> {
        val fields = HashMap<String, String>()
        val files = HashMap<String, ByteArray>()
        val nameRegex = Regex("""[; ]name="([^"]*)"""")
        for (part in String(bytes, Charsets.ISO_8859_1).split("--$boundary")) {
            val head = part.substringBefore("\r\n\r\n", "")
            val name = nameRegex.find(head)?.groupValues?.get(1) ?: continue
            val raw = part.substringAfter("\r\n\r\n").removeSuffix("\r\n").toByteArray(Charsets.ISO_8859_1)
            if (head.contains("filename=")) files[name] = raw else fields[name] = String(raw, Charsets.UTF_8)
        }
        return fields to files
    }

    /** Keeps an uploaded picture and gives its address. */
    fun saveUpload(bytes: ByteArray): String = synchronized(this) {
        val name = "upload-" + nextId()
        uploads[name] = bytes
        image(name)
    }

    /** Uploaded files as sent; any other picture the data names is drawn as a plain square of its own colour. */
    private fun serveFile(ex: HttpExchange, file: String) {
        val name = file.removeSuffix(".png")
        val bytes = synchronized(this) { uploads[name] } ?: ByteArrayOutputStream().also { out ->
            val img = BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB)
            val rgb = (name.hashCode() and 0x7f7f7f) or 0x404040
            for (x in 0 until 64) for (y in 0 until 64) img.setRGB(x, y, rgb)
            ImageIO.write(img, "png", out)
        }.toByteArray()
        send(ex, 200, "image/png", bytes)
    }

    private fun send(ex: HttpExchange, code: Int, type: String, bytes: ByteArray) {
        ex.responseHeaders.set("Content-Type", type)
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    fun <T> page(items: List<T>, lastId: Int, id: (T) -> Int): Pair<List<T>, Int> {
        val rows = items.sortedByDescending(id).filter { lastId <= 0 || id(it) < lastId }.take(PAGE)
        return rows to (rows.lastOrNull()?.let(id) ?: lastId)
    }

    companion object {
        /** garsanix.server.data if set, else stubs/server/garsanix-data.json of the project (found upwards from here). */
        fun defaultDataFile(): File {
            System.getProperty("garsanix.server.data")?.let { return File(it) }
            var dir: File? = File(System.getProperty("user.dir")).absoluteFile
            while (dir != null) {
                val file = File(dir, "stubs/server/garsanix-data.json")
                if (file.isFile) return file
                dir = dir.parentFile
            }
            error("stubs/server/garsanix-data.json not found")
        }
    }
}

/** Starts the stand-in alone (port from the first argument, else a free one) and prints its base URL. */
fun main(args: Array<String>) {
    val server = GarsanixServer()
    server.start(args.firstOrNull()?.toIntOrNull() ?: 0)
    println("Garsanix stand-in server at ${server.baseUrl} (the app reads it from -Dgarsanix.base_url=${server.baseUrl})")
}
