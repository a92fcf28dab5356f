// Stands in for the partner backend (BuildConfig.API_BASE, https://api.partner.example), which
// can't be reached here. Compiled as test sources only; never part of the app.
package com.lordania.partner.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.text.Normalizer
import java.time.LocalDate
import java.time.LocalTime
import java.time.OffsetDateTime
import java.time.YearMonth
import java.time.ZoneOffset
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.Locale
import java.util.UUID
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.doubleOrNull
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.apache.pdfbox.pdmodel.font.PDType1Font
import org.apache.pdfbox.pdmodel.font.Standard14Fonts.FontName

/**
 * Stand-in for the partner backend (BuildConfig.API_BASE), which can't be reached here: an
 * in-process HTTP server on 127.0.0.1 answering the endpoints PartnerApi calls, with the field
 * names it reads, from in-memory state seeded by stubs/seed.json (relative to the working
 * directory). State really changes, figures are computed from it, and the server's own checks
 * answer 4xx with a JSON `message`, as the backend does.
 */
object StubServer {
    const val BASE_PROPERTY = "partner.api.base"

    private var server: HttpServer? = null
    private var port = 0

    /** "http://127.0.0.1:<port>"; the port is chosen by the first start() and kept. */
    val baseUrl: String get() = "http://127.0.0.1:$port"

    // start() and stop() use this object's monitor, requests and the state use [lock]: stop()
    // waits for the dispatcher thread, which may be waiting for [lock].
    @Synchronized
    fun start() {
        if (server != null) return
        synchronized(lock) { if (users.isEmpty()) load() }
        // BuildConfig.API_BASE is read once per process, so after stop() the server must come
        // back on the same port; a port just closed may take a moment to be free again.
        val address = InetSocketAddress(InetAddress.getByName("127.0.0.1"), port)
        val s = (1..50).firstNotNullOfOrNull {
            runCatching { HttpServer.create(address, 0) }.onFailure { Thread.sleep(100) }.getOrNull()
        } ?: error("Port $port is busy")
        s.createContext("/", ::handle)
        s.start()
        server = s
        port = s.address.port
        System.setProperty(BASE_PROPERTY, baseUrl)
    }

    /** Stops listening, so the app gets connection errors; the state is kept. */
    @Synchronized
    fun stop() {
        server?.stop(0)
        server = null
    }

    /** Fresh state from the seed; sessions are dropped too. */
    fun reset() = synchronized(lock) { load() }

    /** Adds an unread notification for the owner, created now, and returns its id. */
    fun addNotification(type: String, title: String, body: String?, link: String?): String = synchronized(lock) {
        if (users.isEmpty()) load()
        val id = "n-${++seq}"
        notes += obj(
            "id" to id, "userId" to owner.s("id"), "type" to type, "title" to title, "body" to body,
            "link" to link, "isRead" to false, "createdAt" to now(),
        )
        id
    }
}

// ---------- HTTP: requests, replies, routing ----------

private val lock = Any()

private class Fail(val status: Int, message: String) : Exception(message)

private fun fail(status: Int, message: String): Nothing = throw Fail(status, message)

private class Reply(val status: Int, val bytes: ByteArray, val type: String, val cookie: String? = null)

private fun reply(body: Any?, status: Int = 200, cookie: String? = null) =
    Reply(status, js(body).toString().toByteArray(), "application/json; charset=utf-8", cookie)

private fun ok(vararg p: Pair<String, Any?>) = reply(mapOf(*p))

private class Call(ex: HttpExchange) {
    val method: String = ex.requestMethod
    val path: String = ex.requestURI.rawPath.trimEnd('/')
    val query = ex.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
        .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), Charsets.UTF_8) }
    val session = ex.requestHeaders["Cookie"].orEmpty().flatMap { it.split(';') }.map { it.trim() }
        .firstOrNull { it.startsWith("tv_session=") }?.substringAfter('=')
    val csrf: String? = ex.requestHeaders.getFirst("X-CSRF-Token")
    private val raw = ex.requestBody.readBytes().toString(Charsets.UTF_8)
    val body: Obj by lazy {
        runCatching { if (raw.isBlank()) mutableMapOf() else Json.parseToJsonElement(raw).o() }
            .getOrElse { fail(400, "Sorğu düzgün deyil.") }
    }
}

private fun handle(ex: HttpExchange) {
    val r = try {
        val call = Call(ex)
        synchronized(lock) { route(call) }
    } catch (f: Fail) {
        reply(mapOf("message" to f.message), f.status)
    } catch (e: Exception) {
        reply(mapOf("message" to "Server xətası: $e"), 500)
    }
    try {
        r.cookie?.let { ex.responseHeaders.add("Set-Cookie", it) }
        ex.responseHeaders.set("Content-Type", r.type)
        ex.sendResponseHeaders(r.status, r.bytes.size.toLong())
        ex.responseBody.write(r.bytes)
    } finally {
        ex.close()
    }
}

private fun route(c: Call): Reply {
    if (c.method == "POST" && c.path == "/api/auth/login") return login(c.body)
    val (u, csrf) = sessions[c.session] ?: fail(401, "Sessiya bitib. Yenidən daxil olun.")
    if (c.method != "GET" && c.csrf != csrf) fail(403, "Təhlükəsizlik yoxlaması alınmadı (CSRF). Yenidən daxil olun.")
    val got = c.path.split('/')
    for ((pattern, handler) in routes) {
        // "PATCH /api/bookings/*/confirm": each * takes one path segment into args.
        val want = pattern.substringAfter(' ').split('/')
        if (pattern.substringBefore(' ') != c.method || want.size != got.size) continue
        if (want.indices.any { want[it] != "*" && want[it] != got[it] }) continue
        val args = want.indices.filter { want[it] == "*" }.map { URLDecoder.decode(got[it], Charsets.UTF_8) }
        return when (val answer = Req(c, u, csrf, args).handler()) {
            is Reply -> answer
            is String -> ok("message" to answer)
            else -> reply(answer)
        }
    }
    fail(404, "Tapılmadı: ${c.method} ${c.path}")
}

/** What an endpoint sees: the call, the signed-in user and their own data. */
private class Req(val c: Call, val u: Obj, val csrf: String, val args: List<String>) {
    val body get() = c.body
    // Everything is scoped to the caller: the agency account owns nothing here.
    val mine = props.filter { it.s("ownerId") == u.s("id") }
    fun owns(o: Obj) = mine.any { it.s("id") == o.s("propertyId") }
    fun yours(o: Obj) = o.s("userId") == u.s("id")
    val myBookings = bookings.filter(::owns)
    fun prop(id: String?) = mine.firstOrNull { it.s("id") == id } ?: fail(404, "Obyekt tapılmadı.")
    fun booking(id: String) = myBookings.firstOrNull { it.s("id") == id } ?: fail(404, "Rezervasiya tapılmadı.")
    fun statement() = statements.firstOrNull { it.s("id") == args[0] && owns(it) } ?: fail(404, "Hesab tapılmadı.")
    fun ticket() = tickets.firstOrNull { it.s("id") == args[0] && yours(it) } ?: fail(404, "Müraciət tapılmadı.")
    fun roomIds(p: Obj) = (body["roomIds"] as? JsonArray).orEmpty().map { e ->
        e.str()?.takeIf { id -> rooms.any { it.s("id") == id && it.s("propertyId") == p.s("id") } }
            ?: fail(400, "Otaq tapılmadı: ${e.str()}")
    }
    /** Arrival and no-show: a confirmed booking not yet arrived, inside the action's window. */
    fun arrival(b: Obj, inWindow: Boolean, refusal: String) {
        if (b.s("status") != "confirmed") fail(409, "Bu əməliyyat yalnız təsdiqlənmiş rezervasiya üçündür.")
        if (b["arrivedAt"].str() != null) fail(409, "Qonağın gəlişi artıq qeyd olunub.")
        if (!inWindow) fail(409, refusal)
    }
}

/** A handler answers a Reply, a text (as the JSON `message`), or anything else as JSON. */
private fun on(pattern: String, handler: Req.() -> Any?) = pattern to handler

// ---------- JSON ----------

/** An entity of the state: a mutable JSON object, so that it goes out as it is stored. */
private typealias Obj = MutableMap<String, JsonElement>

private fun js(v: Any?): JsonElement = when (v) {
    null -> JsonNull
    is JsonElement -> v
    is String -> JsonPrimitive(v)
    is Number -> JsonPrimitive(v)
    is Boolean -> JsonPrimitive(v)
    is OffsetDateTime -> JsonPrimitive(v.format(TIME))
    is Map<*, *> -> JsonObject(v.entries.associate { it.key.toString() to js(it.value) })
    is Iterable<*> -> JsonArray(v.map(::js))
    else -> JsonPrimitive(v.toString())
}

private fun obj(vararg p: Pair<String, Any?>): Obj = js(mapOf(*p)).o()
private fun JsonElement?.o(): Obj = (this as? JsonObject)?.toMutableMap() ?: mutableMapOf()
private fun JsonElement?.str() = (this as? JsonPrimitive)?.takeIf { it !is JsonNull }?.content
private fun JsonElement?.num() = (this as? JsonPrimitive)?.doubleOrNull
private fun Obj.s(k: String) = this[k].str()
private fun Obj.n(k: String) = this[k].num()
private fun Obj.flag(k: String) = (this[k] as? JsonPrimitive)?.booleanOrNull == true
private fun Obj.day(k: String): LocalDate = LocalDate.parse(s(k))
private fun Obj.list(k: String) = (this[k] as? JsonArray).orEmpty().map { it.o() }.toMutableList()
private fun Obj.store(k: String, v: Any?) { this[k] = js(v) }
private fun Obj.text(k: String, message: String) = s(k)?.trim()?.takeIf { it.isNotEmpty() } ?: fail(400, message)

/** This entity plus computed fields, for an answer. */
private fun Map<String, JsonElement>.with(vararg p: Pair<String, Any?>) = this + p.map { it.first to js(it.second) }

// ---------- Time: Baku time (UTC+4), as the app reads it ----------

private val BAKU = ZoneOffset.ofHours(4)
private val TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssXXX")
private fun now() = OffsetDateTime.now(BAKU).truncatedTo(ChronoUnit.SECONDS)
private fun today() = LocalDate.now(BAKU)
private fun money(x: Double) = Math.round(x * 100) / 100.0
private fun f2(x: Double?) = String.format(Locale.ROOT, "%.2f", x)
private fun pct(x: Double) = if (x % 1 == 0.0) x.toInt().toString() else x.toString()
private fun day(s: String?, what: String) = runCatching { LocalDate.parse(s) }.getOrElse { fail(400, "$what səhvdir.") }

private val DAYS = setOf("checkIn", "checkOut", "paidOn", "dueDate")
private val TIMES = setOf("createdAt", "created_at", "arrivedAt", "cancelledAt", "changedAt", "submittedAt")

/**
 * Turns the seed's relative dates into real ones, so the dashboard always has something today and
 * tomorrow: a day is an offset (2) or "<months>/<day>" ("-1/12"); a time is "<days>d[HH:mm]" or
 * "-<n>m" (minutes ago, kept within today); a period is a month offset.
 */
private fun rel(key: String?, e: JsonElement): JsonElement = when {
    e is JsonObject -> JsonObject(e.mapValues { (k, v) -> rel(k, v) })
    e is JsonArray -> JsonArray(e.map { rel(null, it) })
    key in DAYS -> js(e.str()!!.let { s ->
        if ('/' !in s) today().plusDays(s.toLong())
        else YearMonth.now(BAKU).plusMonths(s.substringBefore('/').toLong()).atDay(s.substringAfter('/').toInt())
    })
    key in TIMES -> js(e.str()!!.let { s ->
        if (s.endsWith("m")) maxOf(now().plusMinutes(s.dropLast(1).toLong()), today().atStartOfDay().atOffset(BAKU))
        else OffsetDateTime.of(today().plusDays(s.substringBefore('d').toLong()),
            LocalTime.parse(s.substringAfter('d').ifEmpty { "12:00" }), BAKU)
    })
    key == "period" -> js(YearMonth.now(BAKU).plusMonths(e.str()!!.toLong()).toString())
    else -> e
}

// ---------- The state: all of it replaced by load() ----------

private var users = mutableListOf<Obj>()
private lateinit var owner: Obj
private lateinit var rules: Obj
private lateinit var props: List<Obj>
private lateinit var rooms: List<Obj>
private lateinit var bookings: List<Obj>
private lateinit var reviews: List<Obj>
private lateinit var notes: MutableList<Obj>
private lateinit var statements: List<Obj>
private lateinit var tickets: MutableList<Obj>
private val msgs = mutableMapOf<String, MutableList<Obj>>() // booking id -> its chat
private val ticketMsgs = mutableMapOf<String, MutableList<Obj>>()
private val overrides = mutableMapOf<String, Obj>() // "roomId|day" -> closed and/or price
private val pushTokens = mutableSetOf<String>()
private val sessions = mutableMapOf<String, Pair<Obj, String>>() // cookie -> user and CSRF token
private var seq = 1000
private val ACTIVE = setOf("pending", "confirmed")

private fun load() {
    val seed = rel(null, Json.parseToJsonElement(File("stubs/seed.json").readText())).o()
    listOf(msgs, ticketMsgs, overrides, sessions).forEach { it.clear() }
    pushTokens.clear()
    users = seed.list("users")
    owner = users.first { it.s("role") == "owner" }
    rules = seed["rules"].o()
    props = seed.list("properties")
    rooms = props.flatMap { p -> p.list("rooms").onEach { it.store("propertyId", p.s("id")) } }
    props.forEach { it.remove("rooms") }
    bookings = seed.list("bookings")
    reviews = seed.list("reviews")
    notes = seed.list("notifications")
    statements = seed.list("statements")
    tickets = seed.list("tickets")
    (notes + tickets).forEach { it.store("userId", owner.s("id")) }
    for (t in tickets) {
        val list = t.list("messages").onEach { it.store("id", "tm-${++seq}") }
        ticketMsgs[t.s("id")!!] = list
        t.remove("messages")
        t.store("updatedAt", list.last()["createdAt"])
    }
    // What a booking repeats from its room, property and guest is filled in here, and its money
    // is computed, so the seed states each fact once.
    val guests = seed["guests"].o()
    for (b in bookings) {
        val room = rooms.first { it.s("id") == b.s("roomId") }
        val p = props.first { it.s("id") == room.s("propertyId") }
        guests[b.s("guestId")]?.o()?.let { g ->
            b.putAll(b.with("counterpart" to g["name"], "customerCountry" to g["country"], "guestStatus" to g["tier"]))
        }
        val nights = ChronoUnit.DAYS.between(b.day("checkIn"), b.day("checkOut")).toInt()
        val price = b.n("pricePerNight") ?: room.n("basePrice")!!
        val count = b.n("roomsCount")?.toInt() ?: 1
        val discount = b.n("discountPercent") ?: 0.0
        b.putAll(b.with(
            "propertyId" to p["id"], "propertyName" to p["name"], "roomName" to room["name"], "nights" to nights,
            "adults" to (b["adults"] ?: 2), "children" to (b["children"] ?: 0), "roomsCount" to count,
            "mainGuestName" to (b["mainGuestName"] ?: b["counterpart"]),
            "pricePerNight" to price, "discountPercent" to discount,
            "totalAmount" to money(price * nights * count * (100 - discount) / 100),
            "commissionPercent" to (b["commissionPercent"] ?: p["percent"]),
            "noShow" to b.flag("noShow"),
        ))
        msgs[b.s("id")!!] = b.list("msgs").onEach { it.store("id", "m-${++seq}") }
        b.remove("msgs")
    }
}

private fun login(body: Obj): Reply {
    val id = body.text("identifier", "E-poçtu və şifrəni daxil edin.").lowercase()
    val u = users.firstOrNull { it.s("email") == id && it.s("password") == body.s("password") }
        ?: fail(401, "E-poçt və ya şifrə yanlışdır.")
    val token = UUID.randomUUID().toString()
    val csrf = UUID.randomUUID().toString()
    sessions[token] = u to csrf
    // Persistent (Expires/Max-Age), since SessionStore keeps only persistent cookies across a
    // restart; not Secure, since this server speaks plain http.
    val expires = DateTimeFormatter.RFC_1123_DATE_TIME.format(ZonedDateTime.now(ZoneOffset.UTC).plusDays(7))
    return reply(mapOf("user" to userJson(u), "csrf" to csrf),
        cookie = "tv_session=$token; Path=/; Expires=$expires; Max-Age=604800; HttpOnly; SameSite=Lax")
}

private fun userJson(u: Obj) = listOf("id", "email", "firstName", "lastName", "role").associateWith { u[it] }

private fun bookingJson(b: Obj) =
    b.with("role" to "owner", "unread" to msgs[b.s("id")]!!.count { it.s("from") == "guest" && !it.flag("isRead") })

/** Rating and count come from the property's published reviews. */
private fun ratingOf(p: Obj): Pair<Double?, Int> {
    val rs = reviews.filter { it.s("propertyId") == p.s("id") && it.s("status") == "published" }
        .mapNotNull { it.n("rating") }
    return rs.takeIf { it.isNotEmpty() }?.let { Math.round(it.average() * 10) / 10.0 } to rs.size
}

private fun propertyName(o: Obj) = props.first { it.s("id") == o.s("propertyId") }.s("name")

/** A reply can be written to a published review without one, or whose reply was rejected. */
private fun canReply(r: Obj) = r.s("status") == "published" && r.s("ownerReplyStatus") in setOf(null, "rejected")

private fun guestsOf(bs: List<Obj>) = bs.filter { it.s("guestId") != null }.groupBy { it.s("guestId")!! }

private fun commissionJson(p: Obj): Map<String, Any?> {
    val (rating, count) = ratingOf(p)
    val tac = p.n("percent")!! >= rules.n("tac")!!
    return mapOf("id" to p.s("id"), "name" to p.s("name"), "applies" to true, "percent" to p.n("percent"),
        "minimum" to rules["minimum"], "tac" to tac, "tacCommission" to tac, "badge" to if (tac) "TAC" else null,
        "rating" to rating, "reviewCount" to count, "debtRestricted" to p.flag("debtRestricted"),
        "changedAt" to p["changedAt"], "tacLockedUntil" to p["tacLockedUntil"])
}

/** One report line: a finished booking of a statement's month. */
private class Line(val b: Obj, val status: String, val total: Double, val percent: Double, val commission: Double)

/** A statement's lines: its property's finished bookings that checked in during its month. */
private fun lines(s: Obj): List<Line> = bookings
    .filter { it.s("propertyId") == s.s("propertyId") && it.s("checkIn")!!.startsWith(s.s("period")!!) }
    .filter { it.s("status") in setOf("completed", "cancelled", "no_show") }
    .sortedBy { it.s("checkIn") }
    .map { b ->
        val status = if (b.s("status") == "completed") "stayed" else b.s("status")!!
        val total = b.n("totalAmount")!!
        val percent = b.n("commissionPercent")!!
        // Commission is owed on stays only: total × percent / 100.
        Line(b, status, total, percent, if (status == "stayed") money(total * percent / 100) else 0.0)
    }

private fun lineJson(l: Line) = l.b.filterKeys { it in setOf("code", "checkIn", "checkOut") }.with(
    "guest" to l.b["counterpart"], "room" to l.b["roomName"], "soldAt" to l.b.s("createdAt")?.take(10),
    "status" to l.status, "total" to l.total, "percent" to l.percent, "commission" to l.commission,
)

private fun statementJson(s: Obj): Obj {
    val sold = lines(s).filter { it.status == "stayed" }
    return s.with(
        "propertyName" to propertyName(s), "currency" to "AZN",
        "bookings" to sold.size, "bookingsWithoutCommission" to lines(s).size - sold.size,
        "bookingsTotal" to money(sold.sumOf { it.total }), "amountDue" to money(sold.sumOf { it.commission }),
    ).toMutableMap()
}

/** Booked: rooms of active bookings staying that night (not the check-out day); 0 free when closed. */
private fun calendarRoom(r: Obj, dates: List<LocalDate>, active: List<Obj>): Map<String, Any?> {
    val units = r.n("total_rooms")!!.toInt()
    return mapOf("id" to r["id"], "name" to r["name"], "label" to r["details"].o()["label"], "units" to units,
        "basePrice" to r["basePrice"], "days" to dates.map { d ->
            val o = overrides["${r.s("id")}|$d"]
            val closed = o?.flag("closed") == true
            val booked = active.filter { it.s("roomId") == r.s("id") && it.day("checkIn") <= d && it.day("checkOut") > d }
                .sumOf { it.n("roomsCount")!!.toInt() }
            val available = if (closed) 0 else maxOf(0, units - booked)
            mapOf("day" to d, "status" to if (closed) "closed" else if (available == 0) "full" else "open",
                "closed" to closed, "price" to (o?.get("price") ?: r["basePrice"]), "units" to units,
                "booked" to booked, "available" to available)
        })
}

private fun partnerMessage(u: Obj, body: String) = obj("id" to "tm-${++seq}", "kind" to "partner",
    "authorName" to "${u.s("firstName")} ${u.s("lastName")}", "body" to body, "createdAt" to now())

// ---------- The endpoints (all but login need a session; all but GETs the CSRF token) ----------

private val routes = listOf(
    on("GET /api/auth/session") { mapOf("user" to userJson(u), "csrf" to csrf) },
    on("POST /api/auth/logout") {
        sessions.remove(c.session)
        reply(mapOf("message" to "Çıxış edildi."), cookie = "tv_session=; Path=/; Max-Age=0; HttpOnly")
    },
    on("GET /api/owner/properties") {
        mapOf("properties" to mine.map { p ->
            val (rating, count) = ratingOf(p)
            (p - "tariff").with("rating" to rating, "reviews_count" to count, "image" to null)
        })
    },
    on("GET /api/rooms/owner/*") {
        val room = rooms.firstOrNull { it.s("id") == args[0] && owns(it) } ?: fail(404, "Otaq tapılmadı.")
        mapOf("room" to room.with("photos" to emptyList<Any>()))
    },
    // ---------- Bookings ----------
    on("GET /api/bookings") { mapOf("bookings" to myBookings.sortedByDescending { it.s("createdAt") }.map(::bookingJson)) },
    on("GET /api/bookings/*") { mapOf("booking" to bookingJson(booking(args[0]))) },
    on("PATCH /api/bookings/*/confirm") {
        val b = booking(args[0])
        if (b.s("status") != "pending") fail(409, "Yalnız təsdiq gözləyən rezervasiya təsdiqlənə bilər.")
        b.store("status", "confirmed")
        "Rezervasiya təsdiqləndi."
    },
    // The windows are Booking.canMarkArrived's and canMarkNoShow's.
    on("PATCH /api/bookings/*/arrived") {
        val b = booking(args[0])
        arrival(b, today() >= b.day("checkIn").minusDays(1), "Gəliş ən tez girişdən bir gün əvvəl qeyd olunur.")
        b.store("arrivedAt", now())
        "Qonağın gəlişi qeyd olundu."
    },
    on("PATCH /api/bookings/*/no-show") {
        val b = booking(args[0])
        val inWindow = today() in b.day("checkIn")..b.day("checkIn").plusDays(1)
        arrival(b, inWindow, "Gəlməmə yalnız giriş günü və ertəsi gün qeyd olunur.")
        b.putAll(b.with("status" to "no_show", "noShow" to true))
        "Qonaq gəlmədi kimi qeyd olundu."
    },
    on("PATCH /api/bookings/*/cancel") {
        val b = booking(args[0])
        if (b.s("status") !in ACTIVE) fail(409, "Yalnız aktiv rezervasiyanın ləğvi istənə bilər.")
        if (b["cancelRequest"] != null) fail(409, "Bu rezervasiya üçün ləğv müraciəti artıq göndərilib.")
        val reason = body.text("reason", "Ləğv səbəbini seçin.")
        // Only a request: the booking stays active until an admin decides.
        b.store("cancelRequest", mapOf("reason" to reason, "note" to body["note"], "requestedAt" to now()))
        "Ləğv müraciətiniz (${b.s("code")}) Adminə göndərildi."
    },
    // ---------- Messages ----------
    on("GET /api/messages/booking/*") {
        val list = msgs[booking(args[0]).s("id")]!!
        // Reading the chat marks the guest's messages read, so the booking's unread falls.
        list.filter { it.s("from") == "guest" }.forEach { it.store("isRead", true) }
        mapOf("messages" to list.map { it.with("mine" to (it.s("from") == "owner")) })
    },
    on("POST /api/messages") {
        val b = booking(body.s("bookingId") ?: fail(400, "Rezervasiya seçilməyib."))
        val text = body.text("message", "Mesaj boş ola bilməz.")
        val m = obj("id" to "m-${++seq}", "from" to "owner", "message" to text, "isRead" to false, "createdAt" to now())
        msgs[b.s("id")]!! += m
        mapOf("id" to m["id"], "createdAt" to m["createdAt"])
    },
    // ---------- Reviews ----------
    on("GET /api/owner/reviews") {
        val p = c.query["property"]
        mapOf("reviews" to reviews.filter { owns(it) && (p == null || p == it.s("propertyId")) }
            .sortedByDescending { it.s("createdAt") }
            .map {
                it.with("propertyName" to propertyName(it), "canReply" to canReply(it),
                    "statusLabel" to if (it.s("status") == "published") "Dərc olunub" else "Moderasiyada")
            })
    },
    on("POST /api/owner/reviews/*/reply") {
        val r = reviews.firstOrNull { it.s("id") == args[0] && owns(it) } ?: fail(404, "Rəy tapılmadı.")
        val text = body.s("text")?.trim().orEmpty()
        if (text.length < 5) fail(400, "Cavab ən azı 5 simvol olmalıdır.")
        if (!canReply(r)) fail(409, "Bu rəyə hazırda cavab yazmaq olmaz.")
        // A reply waits for moderation before it is published.
        r.putAll(r.with("ownerReply" to text, "ownerReplyStatus" to "pending", "ownerReplyRejectReason" to null))
        "Cavabınız yoxlamaya göndərildi."
    },
    // ---------- Calendar ----------
    on("GET /api/owner/calendar") {
        val p = prop(c.query["property"] ?: mine.firstOrNull()?.s("id"))
        val from = c.query["from"]?.let { day(it, "Tarix") } ?: today()
        val days = (c.query["days"]?.toIntOrNull() ?: 14).coerceIn(1, 366)
        val active = myBookings.filter { it.s("status") in ACTIVE }
        val dates = (0L until days).map { from.plusDays(it) }
        mapOf("calendar" to mapOf(
            "property" to mapOf("id" to p["id"], "name" to p["name"], "type" to p["property_type"]),
            "rooms" to rooms.filter { it.s("propertyId") == p.s("id") }.map { calendarRoom(it, dates, active) },
        ))
    },
    on("PUT /api/owner/calendar/bulk") {
        val ids = roomIds(prop(body.s("propertyId"))).ifEmpty { fail(400, "Ən azı bir otaq seçin.") }
        val from = day(body.s("from"), "Başlanğıc tarixi")
        val to = day(body.s("to"), "Son tarix")
        if (from > to) fail(400, "Başlanğıc tarixi son tarixdən sonra ola bilməz.")
        val set = body["set"].o()
        val price = set["price"]?.let { it.num()?.takeIf { p -> p > 0 } ?: fail(400, "Qiymət müsbət olmalıdır.") }
        val closed = set["closed"]?.let { (it as? JsonPrimitive)?.booleanOrNull ?: fail(400, "Bağlı dəyəri səhvdir.") }
        if (price == null && closed == null) fail(400, "Qiymət və ya bağlı/açıq seçin.")
        for (id in ids) for (d in generateSequence(from) { it.plusDays(1) }.takeWhile { it <= to }) {
            val o = overrides.getOrPut("$id|$d") { mutableMapOf() }
            price?.let { o.store("price", it) }
            closed?.let { o.store("closed", it) }
        }
        "Təqvim yeniləndi."
    },
    // ---------- Notifications and push ----------
    on("GET /api/notifications") {
        mapOf("notifications" to notes.filter(::yours).sortedByDescending { it.s("createdAt") })
    },
    on("PATCH /api/notifications/*/read") {
        val n = notes.firstOrNull { it.s("id") == args[0] && yours(it) } ?: fail(404, "Bildiriş tapılmadı.")
        n.store("isRead", true)
        "Oxundu."
    },
    on("PATCH /api/notifications/read-all") {
        notes.filter(::yours).forEach { it.store("isRead", true) }
        "Hamısı oxundu."
    },
    on("POST /api/v1/tala/push/native") {
        pushTokens += body.text("token", "Token yoxdur.")
        "Push qoşuldu."
    },
    on("POST /api/v1/tala/push/unsubscribe") {
        pushTokens -= body.text("endpoint", "Endpoint yoxdur.").removePrefix("fcm:")
        "Push söndürüldü."
    },
    // ---------- Guests: computed from the bookings of each guest code ----------
    on("GET /api/owner/office/guests") {
        val q = c.query["q"].orEmpty().trim().lowercase()
        mapOf("guests" to guestsOf(myBookings).map { (code, bs) -> bs[0] to code }
            .filter { (b, code) -> "$code ${b.s("counterpart")}".lowercase().contains(q) }
            .map { (b, code) ->
                mapOf("id" to "guest-$code", "guestId" to code, "name" to b["counterpart"])
            })
    },
    on("GET /api/owner/office/guests/*") {
        val code = args[0].removePrefix("guest-")
        val bs = guestsOf(myBookings)[code] ?: fail(404, "Qonaq tapılmadı.")
        fun count(status: String) = bs.count { it.s("status") == status }
        mapOf("guest" to mapOf(
            "name" to bs[0]["counterpart"], "guestId" to code,
            "stats" to mapOf("bookings" to bs.size, "completed" to count("completed"),
                "cancelled" to count("cancelled"), "noShows" to bs.count { it.flag("noShow") }),
            "bookings" to bs.sortedByDescending { it.s("checkIn") }.map { b ->
                listOf("code", "status", "noShow", "propertyName", "roomName", "checkIn", "checkOut", "totalAmount")
                    .associateWith { b[it] }
            }))
    },
    // ---------- Commission ----------
    on("GET /api/owner/commission") { mapOf("rules" to rules, "properties" to mine.map(::commissionJson)) },
    on("PUT /api/owner/commission/*") {
        val p = prop(args[0])
        val percent = body.n("percent") ?: fail(400, "Komissiya faizini daxil edin.")
        if (p.flag("debtRestricted")) fail(409, "Ödənilməmiş borc olduğu üçün komissiya dəyişdirilə bilməz.")
        if (body.n("expectedPercent") != p.n("percent")) fail(409, "Komissiya artıq dəyişib. Səhifəni yeniləyin.")
        val (min, max) = rules.n("minimum")!! to rules.n("maximum")!!
        if (percent !in min..max) fail(400, "Komissiya ${pct(min)}% ilə ${pct(max)}% arasında olmalıdır.")
        p.putAll(p.with("percent" to percent, "changedAt" to now()))
        mapOf("property" to commissionJson(p), "message" to "Komissiya ${pct(percent)}% oldu.")
    },
    // ---------- Settlements: figures computed from the bookings of the statement's month ----------
    on("GET /api/owner/settlements") { mapOf("statements" to statements.filter(::owns).map(::statementJson)) },
    // A sale is a line of a stay; both carry every field of either.
    on("GET /api/owner/settlements/*/sales") {
        mapOf("sales" to lines(statement()).filter { it.status == "stayed" }.map(::lineJson))
    },
    on("GET /api/owner/settlements/*/report") { mapOf("lines" to lines(statement()).map(::lineJson)) },
    on("GET /api/owner/settlements/*/report.pdf") {
        Reply(200, reportPdf(statementJson(statement()), lines(statement())), "application/pdf")
    },
    on("POST /api/owner/settlements/*/payment") {
        val s = statement()
        if (s.s("status") != "open") fail(409, "Bu hesab üzrə ödəniş artıq göndərilib.")
        val amount = body.n("amount")?.takeIf { it > 0 } ?: fail(400, "Məbləğ sıfırdan böyük olmalıdır.")
        val reference = body.text("reference", "Ödənişin referansını daxil edin.")
        s.store("status", "payment_submitted")
        s.store("payment", body.with("amount" to amount, "reference" to reference, "submittedAt" to now()))
        "Ödəniş məlumatı göndərildi, yoxlanılır."
    },
    // ---------- Traveller discounts ----------
    on("GET /api/owner/property-page/*/tariff") { prop(args[0])["tariff"] },
    on("PUT /api/owner/property-page/*/tariff") {
        val p = prop(args[0])
        val discounts = body["discounts"].o()
        discounts.forEach { (k, v) ->
            if ((k.toIntOrNull() ?: 0) <= 0) fail(400, "Endirim müddəti səhvdir: $k")
            if (v.num()?.takeIf { it in 0.0..100.0 } == null) fail(400, "Endirim faizi 0 ilə 100 arasında olmalıdır.")
        }
        p.store("tariff", mapOf("discounts" to discounts, "roomIds" to roomIds(p)))
        "Endirimlər yadda saxlanıldı."
    },
    // ---------- Support ----------
    on("GET /api/v1/tala/support") { tickets.filter(::yours).sortedByDescending { it.s("updatedAt") } },
    on("POST /api/v1/tala/support") {
        val subject = body.text("subject", "Mövzunu daxil edin.")
        val message = body.text("message", "Mesajı daxil edin.")
        val category = body.s("category") ?: "other"
        val code = body.s("bookingCode")?.trim()
        if (category == "booking" && myBookings.none { it.s("code").equals(code, ignoreCase = true) }) {
            fail(400, "Rezervasiya kodu tapılmadı: rezervasiyalarınızdan birinin kodunu yazın.")
        }
        val t = obj("id" to "t-${++seq}", "userId" to u["id"], "code" to "SR-${1001 + tickets.size}",
            "subject" to subject, "category" to category, "bookingCode" to code, "status" to "open",
            "createdAt" to now(), "updatedAt" to now())
        tickets += t
        ticketMsgs[t.s("id")!!] = mutableListOf(partnerMessage(u, message))
        t
    },
    on("GET /api/v1/tala/support/*") { mapOf("ticket" to ticket(), "messages" to ticketMsgs[args[0]]) },
    on("POST /api/v1/tala/support/*/reply") {
        val t = ticket()
        ticketMsgs[args[0]]!! += partnerMessage(u, body.text("message", "Mesaj boş ola bilməz."))
        // A partner's reply puts the request back in the staff's queue.
        t.putAll(t.with("status" to "open", "updatedAt" to now()))
        "Mesajınız göndərildi."
    },
)

// ---------- The monthly report PDF ----------

/** The standard fonts have no Azerbaijani letters, so the text is transliterated to ASCII. */
private fun ascii(s: String) = Normalizer.normalize(
    s.replace('ə', 'e').replace('Ə', 'E').replace('ı', 'i').replace('·', '-'), Normalizer.Form.NFD,
).replace(Regex("\\p{M}"), "").replace(Regex("[^\\x20-\\x7E]"), "?")

// One page is enough: a statement's lines are the seeded bookings of one month.
private fun reportPdf(s: Obj, lines: List<Line>): ByteArray = PDDocument().use { doc ->
    val page = PDPage(PDRectangle.A4).also(doc::addPage)
    val (regular, bold) = PDType1Font(FontName.HELVETICA) to PDType1Font(FontName.HELVETICA_BOLD)
    val xs = floatArrayOf(40f, 92f, 172f, 252f, 302f, 352f, 412f, 462f, 497f)
    var y = 800f
    PDPageContentStream(doc, page).use { out ->
        fun write(cells: List<String?>, font: PDType1Font = regular, size: Float = 8f) {
            cells.forEachIndexed { i, text ->
                out.beginText()
                out.setFont(font, size)
                out.newLineAtOffset(xs[i], y)
                out.showText(ascii(text.orEmpty()))
                out.endText()
            }
            y -= size + 8f
        }
        write(listOf("Lordania - aylıq hesabat / monthly report"), bold, 14f)
        write(listOf("${s.s("propertyName")}, ${s.s("period")}, ${s.s("id")}"), size = 11f)
        write(listOf("Kod", "Qonaq", "Otaq", "Giriş", "Çıxış", "Status", "Məbləğ", "%", "Komissiya"), bold)
        val status = mapOf("stayed" to "Qonaq qaldı", "cancelled" to "Ləğv olundu", "no_show" to "Gəlmədi")
        for (l in lines) {
            write(listOf(l.b.s("code"), l.b.s("counterpart"), l.b.s("roomName"), l.b.s("checkIn"), l.b.s("checkOut"),
                status[l.status], f2(l.total), pct(l.percent), f2(l.commission)))
        }
        write(listOf("Cəmi: ${s.s("bookings")} satış, ${f2(s.n("bookingsTotal"))} AZN; ödəniləcək komissiya " +
            "${f2(s.n("amountDue"))} AZN, son tarix ${s.s("dueDate")}"), bold, 10f)
    }
    ByteArrayOutputStream().also(doc::save).toByteArray()
}
