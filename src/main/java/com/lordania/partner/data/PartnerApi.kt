/*
 * Wraps the partner back end's JSON HTTP endpoints for a property-owner app. Each public suspend
 * method except reportPdf builds a path and an optional JSON body, hands them to send or
 * sendElement, and maps the parsed reply into model types, usually dropping array entries that are
 * not objects or lack an id. All calls share one OkHttpClient whose cookie jar is the
 * SessionStore. login and current store the CSRF value that later non-GET requests echo in a
 * header, so one of them has to succeed before mutating calls carry the token. Failures reach
 * callers as ApiException carrying a user-facing message and, for HTTP errors, the status code.
 */
package com.lordania.partner.data

import com.lordania.partner.BuildConfig
import java.io.IOException
import java.net.URLEncoder
import java.time.LocalDate
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Login state is held by session, not by this class: OkHttp hands cookies to it through the
 * CookieJar interface, and its csrf property feeds the X-CSRF-Token header.
 */
class PartnerApi(private val session: SessionStore) {

    /** Mütləq URL-ə çevirir. */
    fun media(path: String?): String? {
        // Null, empty or whitespace-only paths give null, so a missing image stays absent rather
        // than becoming the bare base URL.
        if (path.isNullOrBlank()) return null
        // Any value starting with "http" (which includes "https") passes through untouched.
        // Anything else is appended to base as-is, so "/uploads/a.jpg" becomes base +
        // "/uploads/a.jpg", with no slash added or removed.
        return if (path.startsWith("http")) path else base + path
    }

    /**
     * Request URLs, including the PDF download, are built by plain string concatenation of this
     * value with a path that begins with "/".
     */
    val base = BuildConfig.API_BASE
    /**
     * Only parseToJsonElement is used with this parser, so isLenient is the setting that matters:
     * it lets loosely formatted JSON still parse instead of ending as null in sendElement.
     */
    private val json = Json { ignoreUnknownKeys = true; isLenient = true }

    /**
     * Connect and read timeouts surface as IOException subclasses, which sendElement and reportPdf
     * turn into the "no connection" ApiException.
     */
    private val client = OkHttpClient.Builder()
        .cookieJar(session)
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()

    // ---------- Auth ----------

    suspend fun login(identifier: String, password: String): Partner {
        // csrf = false because no token exists before login; the token arrives in this very reply.
        val body = send("POST", "/api/auth/login", buildJsonObject {
            put("identifier", identifier.trim())
            put("password", password)
            put("portal", "tala")
        }, csrf = false)
        // Whatever Json2.str yields replaces the stored token. If that is null, later non-GET
        // requests go out without an X-CSRF-Token header.
        session.csrf = Json2.str(body["csrf"])
        // A reply without a user object still produces a Partner, with id "" and every other field
        // null.
        val p = partner(Json2.obj(body["user"]))
        // Agency girmiş olsa, tərk et:
        if (p.role == "agency") {
            // Logging out before throwing discards both the server session and the local session
            // of the agency account, so the caller never holds a logged-in agency Partner.
            logout()
            throw ApiException("Bu tur agentliyi hesabıdır. NOVASTAY Partner obyekt sahibləri üçündür.")
        }
        return p
    }

    /**
     * Restores a session at startup. On success it refreshes the CSRF token exactly as login does.
     */
    suspend fun current(): Partner? = try {
        val body = send("GET", "/api/auth/session")
        session.csrf = Json2.str(body["csrf"])
        partner(Json2.obj(body["user"]))
    } catch (e: ApiException) {
        // Only HTTP 401 means "not logged in" and yields null. Other HTTP errors and network
        // failures propagate to the caller.
        if (e.status == 401) null else throw e
    }

    suspend fun logout() {
        // Server or network errors are swallowed so that session.clear below still runs when
        // offline or after the session has already expired.
        runCatching { send("POST", "/api/auth/logout", JsonObject(emptyMap())) }
        session.clear()
    }

    /**
     * Shared by login and current. id falls back to "" while the other fields stay nullable.
     */
    private fun partner(o: JsonObject?) = Partner(
        id = Json2.str(o?.get("id")) ?: "",
        email = Json2.str(o?.get("email")),
        firstName = Json2.str(o?.get("firstName")),
        lastName = Json2.str(o?.get("lastName")),
        role = Json2.str(o?.get("role")),
    )

    // ---------- Obyektlər ----------

    suspend fun properties(): List<OwnedProperty> {
        val body = send("GET", "/api/owner/properties")
        // Entries that are not objects or have no id are skipped. description prefers
        // presentation_text over description. image is resolved through media, and counts and
        // flags default to 0 and false.
        return Json2.arr(body["properties"]).mapNotNull { e ->
            val o = Json2.obj(e) ?: return@mapNotNull null
            OwnedProperty(
                id = Json2.str(o["id"]) ?: return@mapNotNull null,
                name = Json2.str(o["name"]) ?: "",
                type = Json2.str(o["property_type"]),
                image = media(Json2.str(o["image"])),
                status = Json2.str(o["status"]),
                code = Json2.str(o["code"]),
                city = Json2.str(o["city"]),
                address = Json2.str(o["verified_address"]),
                description = Json2.str(o["presentation_text"]) ?: Json2.str(o["description"]),
                rating = Json2.num(o["rating"]),
                reviewCount = Json2.int(o["reviews_count"]) ?: 0,
                isPublished = Json2.bool(o["is_published"]) ?: false,
                ownerPaused = Json2.bool(o["owner_paused"]) ?: false,
                createdAt = Json2.time(o["created_at"]),
            )
        }
    }

    // ---------- Rezervasiyalar ----------

    suspend fun bookings(): List<Booking> {
        val body = send("GET", "/api/bookings")
        return Json2.arr(body["bookings"]).mapNotNull { e ->
            val o = Json2.obj(e) ?: return@mapNotNull null
            // Any entry whose role is not exactly "owner", including one with no role, is dropped
            // before Json2.booking parses it.
            if (Json2.str(o["role"]) != "owner") return@mapNotNull null
            Json2.booking(o)
        }
    }

    suspend fun booking(id: String): Booking {
        val body = send("GET", "/api/bookings/$id")
        // A successful HTTP reply that lacks a booking object is still reported as an ApiException
        // with status 404.
        return Json2.obj(body["booking"])?.let(Json2::booking)
            ?: throw ApiException("Rezervasiya tapılmadı.", 404)
    }

    /**
     * OkHttp refuses PATCH without a request body, so these calls send an empty JSON object. The
     * parsed reply object is returned unchanged to the caller.
     */
    suspend fun confirm(id: String) = send("PATCH", "/api/bookings/$id/confirm", JsonObject(emptyMap()))
    suspend fun markArrived(id: String) = send("PATCH", "/api/bookings/$id/arrived", JsonObject(emptyMap()))
    suspend fun markNoShow(id: String) = send("PATCH", "/api/bookings/$id/no-show", JsonObject(emptyMap()))

    suspend fun requestCancel(id: String, reason: String?, note: String?): String {
        val body = send("PATCH", "/api/bookings/$id/cancel", buildJsonObject {
            // A null reason or note is written as JSON null rather than left out of the body.
            put("reason", reason)
            put("note", note)
        })
        // The server's message is preferred. The fixed text is used only when the reply has none.
        return Json2.str(body["message"]) ?: "Müraciətiniz Adminə göndərildi."
    }

    // ---------- Mesajlar ----------

    suspend fun messages(bookingId: String): List<Message> {
        val body = send("GET", "/api/messages/booking/$bookingId")
        // Messages without an id are skipped. text defaults to "", and the mine and isRead flags
        // default to false.
        return Json2.arr(body["messages"]).mapNotNull { e ->
            val o = Json2.obj(e) ?: return@mapNotNull null
            Message(
                id = Json2.str(o["id"]) ?: return@mapNotNull null,
                mine = Json2.bool(o["mine"]) ?: false,
                text = Json2.str(o["message"]) ?: "",
                isRead = Json2.bool(o["isRead"]) ?: false,
                createdAt = Json2.time(o["createdAt"]),
            )
        }
    }

    suspend fun sendMessage(bookingId: String, text: String) {
        send("POST", "/api/messages", buildJsonObject {
            put("bookingId", bookingId)
            // Text is trimmed before sending. The method does not reject text that is empty after
            // trimming.
            put("message", text.trim())
        })
    }

    // ---------- Rəylər ----------

    suspend fun reviews(propertyId: String?): List<Review> {
        // Without a property id the query string is omitted, and reviews for all of the owner's
        // properties are requested.
        val q = if (propertyId != null) "?property=$propertyId" else ""
        val body = send("GET", "/api/owner/reviews$q")
        return Json2.arr(body["reviews"]).mapNotNull { e ->
            val o = Json2.obj(e) ?: return@mapNotNull null
            // Missing status becomes "" and missing canReply becomes false, so a reply is not
            // offered unless the server allows it.
            Review(
                id = Json2.str(o["id"]) ?: return@mapNotNull null,
                propertyName = Json2.str(o["propertyName"]),
                author = Json2.str(o["author"]),
                bookingCode = Json2.str(o["bookingCode"]),
                roomName = Json2.str(o["roomName"]),
                rating = Json2.num(o["rating"]),
                word = Json2.str(o["word"]),
                title = Json2.str(o["title"]),
                comment = Json2.str(o["comment"]),
                status = Json2.str(o["status"]) ?: "",
                statusLabel = Json2.str(o["statusLabel"]),
                ownerReply = Json2.str(o["ownerReply"]),
                ownerReplyStatus = Json2.str(o["ownerReplyStatus"]),
                ownerReplyRejectReason = Json2.str(o["ownerReplyRejectReason"]),
                canReply = Json2.bool(o["canReply"]) ?: false,
                createdAt = Json2.time(o["createdAt"]),
            )
        }
    }

    suspend fun reply(reviewId: String, text: String): String {
        val body = send("POST", "/api/owner/reviews/$reviewId/reply", buildJsonObject {
            // The reply text is trimmed. The returned string is the server message or the fixed
            // fallback below.
            put("text", text.trim())
        })
        return Json2.str(body["message"]) ?: "Cavabınız yoxlamaya göndərildi."
    }

    // ---------- Təqvim ----------

    suspend fun calendar(propertyId: String?, from: LocalDate, days: Int): Calendar {
        // The filter starts with "&" because the path already opens its query with from, which
        // LocalDate.toString writes in ISO yyyy-MM-dd form.
        val q = if (propertyId != null) "&property=$propertyId" else ""
        val body = send("GET", "/api/owner/calendar?from=$from&days=$days$q")
        val c = Json2.obj(body["calendar"])
            ?: return Calendar(propertyId, null, null, emptyList())
        val p = Json2.obj(c["property"])
        return Calendar(
            propertyId = Json2.str(p?.get("id")),
            propertyName = Json2.str(p?.get("name")),
            propertyType = Json2.str(p?.get("type")),
            rooms = Json2.arr(c["rooms"]).mapNotNull { r ->
                val o = Json2.obj(r) ?: return@mapNotNull null
                // Defaults differ by level: a room's units fall back to 1, while a day's units,
                // booked and available counts fall back to 0, and a day's status falls back to
                // "open".
                CalendarRoom(
                    id = Json2.str(o["id"]) ?: return@mapNotNull null,
                    name = Json2.str(o["name"]) ?: "",
                    label = Json2.str(o["label"]),
                    units = Json2.int(o["units"]) ?: 1,
                    basePrice = Json2.num(o["basePrice"]),
                    days = Json2.arr(o["days"]).mapNotNull { d ->
                        val dd = Json2.obj(d) ?: return@mapNotNull null
                        CalendarDay(
                            day = Json2.day(dd["day"]) ?: return@mapNotNull null,
                            status = Json2.str(dd["status"]) ?: "open",
                            closed = Json2.bool(dd["closed"]) ?: false,
                            price = Json2.num(dd["price"]),
                            units = Json2.int(dd["units"]) ?: 0,
                            booked = Json2.int(dd["booked"]) ?: 0,
                            available = Json2.int(dd["available"]) ?: 0,
                        )
                    },
                )
            },
        )
    }

    /** Bir və ya bir neçə otaq üçün bütün günlərə eyni price/closed təyin edir. */
    suspend fun updateCalendar(propertyId: String, roomIds: List<String>,
        from: LocalDate, to: LocalDate, closed: Boolean?, price: Double?) {
        // The same set is applied to every listed room across from to to.
        send("PUT", "/api/owner/calendar/bulk", buildJsonObject {
            put("propertyId", propertyId)
            putJsonArray("roomIds") { roomIds.forEach { add(JsonPrimitive(it)) } }
            put("from", from.toString())
            put("to", to.toString())
            putJsonObject("set") {
                // Only non-null arguments appear in set. For example, closed = null and price =
                // 120.0 sends {"price":120.0}, leaving closed out; passing both as null sends an
                // empty set object.
                if (closed != null) put("closed", closed)
                if (price != null) put("price", price)
            }
        })
    }

    // ---------- Bildirişlər ----------

    suspend fun notifications(): List<Notification> {
        val body = send("GET", "/api/notifications")
        return Json2.arr(body["notifications"]).mapNotNull { e ->
            val o = Json2.obj(e) ?: return@mapNotNull null
            // Entries without an id are dropped. title falls back to text and then "", and body
            // falls back to bodyText.
            Notification(
                id = Json2.str(o["id"]) ?: return@mapNotNull null,
                type = Json2.str(o["type"]) ?: "",
                title = Json2.str(o["title"]) ?: Json2.str(o["text"]) ?: "",
                body = Json2.str(o["body"]) ?: Json2.str(o["bodyText"]),
                link = Json2.str(o["link"]),
                isRead = Json2.bool(o["isRead"]) ?: false,
                createdAt = Json2.time(o["createdAt"]),
            )
        }
    }

    /**
     * Empty object because OkHttp requires a body for PATCH.
     */
    suspend fun markRead(id: String) = send("PATCH", "/api/notifications/$id/read", JsonObject(emptyMap()))

    /** FCM token qeydiyyatı. */
    suspend fun registerPush(token: String) = send("POST", "/api/v1/tala/push/native", buildJsonObject {
        // Registration sends the raw token, while unregisterPush identifies the same device
        // differently.
        put("token", token)
    })

    /** FCM token üçün push abunəliyini ləğv edir. */
    suspend fun unregisterPush(token: String) = send("POST", "/api/v1/tala/push/unsubscribe", buildJsonObject {
        // The subscription is addressed as "fcm:" followed by the token, for example "fcm:abc" for
        // token "abc", not by the bare token sent at registration.
        put("endpoint", "fcm:$token")
    })

    suspend fun markAllRead() = send("PATCH", "/api/notifications/read-all", JsonObject(emptyMap()))

    // ---------- Otaqlar ----------

    suspend fun room(roomId: String): RoomInfo {
        val body = send("GET", "/api/rooms/owner/$roomId")
        // A missing room object is reported as a 404 ApiException even when the HTTP call
        // succeeded.
        val o = Json2.obj(body["room"]) ?: throw ApiException("Otaq tapılmadı.", 404)
        val rc = Json2.obj(o["details"])
        // Only the first element of details.beds is read, and it is itself an array of bed
        // objects. {"type":"double","count":2} becomes "2 × " plus RoomCatalog.bedTypes["double"],
        // or "2 × double" when the catalog has no entry. A missing count counts as 1, and entries
        // without a type are skipped.
        val beds = Json2.arr(Json2.arr(rc?.get("beds")).firstOrNull()).mapNotNull { b ->
            val bo = Json2.obj(b) ?: return@mapNotNull null
            val type = Json2.str(bo["type"]) ?: return@mapNotNull null
            "${Json2.int(bo["count"]) ?: 1} × ${RoomCatalog.bedTypes[type] ?: type}"
        }
        return RoomInfo(
            id = roomId,
            name = Json2.str(o["name"]) ?: "",
            label = Json2.str(rc?.get("label")),
            capacity = Json2.int(o["capacity"]),
            units = Json2.int(o["total_rooms"]),
            description = Json2.str(o["description"]),
            photos = Json2.arr(o["photos"]).mapNotNull { p -> media(Json2.str(Json2.obj(p)?.get("url")) ?: Json2.str(p)) },
            amenities = Json2.arr(o["amenities"]).mapNotNull { Json2.str(it) }
                .map { RoomCatalog.amenities[it] ?: it } +
                Json2.arr(o["custom_amenities"]).mapNotNull { Json2.str(it) },
            beds = beds,
            sizeSqm = Json2.num(rc?.get("sizeSqm")),
        )
    }

    // ---------- Qonaq tarixçəsi ----------

    /** Qonağı qonaq kodu ilə tapıb tarixçəsini yükləyir. */
    suspend fun guestHistory(guestCode: String): GuestHistory? {
        // The guest code is URL-encoded because it goes into the search query. segment=all
        // searches across all guests.
        val list = send("GET", "/api/owner/office/guests?segment=all&q=${URLEncoder.encode(guestCode, "UTF-8")}")
        // Only a result whose guestId equals guestCode exactly is accepted. No match returns null
        // instead of throwing.
        val match = Json2.arr(list["guests"]).mapNotNull { Json2.obj(it) }
            .firstOrNull { Json2.str(it["guestId"]) == guestCode } ?: return null
        val id = Json2.str(match["id"]) ?: return null
        // The detail endpoint is addressed by the internal id from the search result, so this
        // lookup needs two requests in sequence.
        val body = send("GET", "/api/owner/office/guests/$id")
        val g = Json2.obj(body["guest"]) ?: return null
        val st = Json2.obj(g["stats"])
        return GuestHistory(
            name = Json2.str(g["name"]),
            guestCode = Json2.str(g["guestId"]),
            bookings = Json2.int(st?.get("bookings")) ?: 0,
            completed = Json2.int(st?.get("completed")) ?: 0,
            cancelled = Json2.int(st?.get("cancelled")) ?: 0,
            noShows = Json2.int(st?.get("noShows")) ?: 0,
            items = Json2.arr(g["bookings"]).mapNotNull { b ->
                val bo = Json2.obj(b) ?: return@mapNotNull null
                GuestStay(
                    code = Json2.str(bo["code"]),
                    status = Json2.str(bo["status"]) ?: "",
                    noShow = Json2.bool(bo["noShow"]) ?: false,
                    propertyName = Json2.str(bo["propertyName"]),
                    roomName = Json2.str(bo["roomName"]),
                    checkIn = Json2.str(bo["checkIn"]),
                    checkOut = Json2.str(bo["checkOut"]),
                    total = Json2.num(bo["totalAmount"]),
                )
            },
        )
    }

    // ---------- Komissiya ----------

    suspend fun commission(): Pair<CommissionRules, List<Commission>> {
        val body = send("GET", "/api/owner/commission")
        val r = Json2.obj(body["rules"])
        // Missing rule fields fall back to 12.0, 32.0, 32.0 and 15. The minimum default matches
        // the per-property default in commissionOf.
        val rules = CommissionRules(
            minimum = Json2.num(r?.get("minimum")) ?: 12.0,
            maximum = Json2.num(r?.get("maximum")) ?: 32.0,
            tac = Json2.num(r?.get("tac")) ?: 32.0,
            tacMinimumDays = Json2.int(r?.get("tacMinimumDays")) ?: 15,
        )
        val list = Json2.arr(body["properties"]).mapNotNull { e ->
            val o = Json2.obj(e) ?: return@mapNotNull null
            commissionOf(o)
        }
        return rules to list
    }

    suspend fun changeCommission(propertyId: String, percent: Double, expected: Double): Pair<Commission?, String> {
        val body = send("PUT", "/api/owner/commission/$propertyId", buildJsonObject {
            // percent is the new value and expectedPercent the value the user saw, both sent
            // together with confirm = true.
            put("percent", percent)
            put("expectedPercent", expected)
            put("confirm", true)
        })
        // The first element is null when the reply has no property object or that object has no
        // id. The message falls back to fixed text.
        return Json2.obj(body["property"])?.let { commissionOf(it) } to
            (Json2.str(body["message"]) ?: "Komissiya dəyişdirildi.")
    }

    /**
     * Objects without an id yield null, which lets commission's mapNotNull skip them.
     */
    private fun commissionOf(o: JsonObject): Commission? {
        val id = Json2.str(o["id"]) ?: return null
        return commissionOf(o, id)
    }

    /**
     * Unlike commissionOf(o), this overload takes the id already extracted, and every other field
     * falls back to a default or null.
     */
    private fun commissionOf(o: JsonObject, id: String) = Commission(
        propertyId = id,
        name = Json2.str(o["name"]) ?: "",
        applies = Json2.bool(o["applies"]) ?: false,
        percent = Json2.num(o["percent"]) ?: 0.0,
        minimum = Json2.num(o["minimum"]) ?: 12.0,
        tac = Json2.bool(o["tac"]) ?: false,
        tacCommission = Json2.bool(o["tacCommission"]) ?: false,
        badge = Json2.str(o["badge"]),
        rating = Json2.num(o["rating"]),
        reviewCount = Json2.int(o["reviewCount"]) ?: 0,
        debtRestricted = Json2.bool(o["debtRestricted"]) ?: false,
        changedAt = Json2.time(o["changedAt"]),
        tacLockedUntil = Json2.time(o["tacLockedUntil"]),
    )

    // ---------- Hesablaşma ----------

    suspend fun statements(): List<Statement> {
        val body = send("GET", "/api/owner/settlements")
        // Statements without an id are skipped. currency defaults to "AZN", and payment reference
        // and submission time are read from the nested payment object when present.
        return Json2.arr(body["statements"]).mapNotNull { e ->
            val o = Json2.obj(e) ?: return@mapNotNull null
            val pay = Json2.obj(o["payment"])
            Statement(
                id = Json2.str(o["id"]) ?: return@mapNotNull null,
                propertyId = Json2.str(o["propertyId"]),
                propertyName = Json2.str(o["propertyName"]),
                period = Json2.str(o["period"]) ?: "",
                currency = Json2.str(o["currency"]) ?: "AZN",
                bookings = Json2.int(o["bookings"]) ?: 0,
                bookingsWithoutCommission = Json2.int(o["bookingsWithoutCommission"]) ?: 0,
                bookingsTotal = Json2.num(o["bookingsTotal"]),
                amountDue = Json2.num(o["amountDue"]),
                dueDate = Json2.day(o["dueDate"]),
                status = Json2.str(o["status"]) ?: "",
                restricted = Json2.bool(o["restricted"]) ?: false,
                paymentReference = Json2.str(pay?.get("reference")),
                paymentSubmittedAt = Json2.time(pay?.get("submittedAt")),
                rejectionReason = Json2.str(o["rejectionReason"]),
            )
        }
    }

    suspend fun sales(statementId: String): List<Sale> {
        val body = send("GET", "/api/owner/settlements/$statementId/sales")
        // No id check here: every object entry becomes a Sale, with nullable fields left null.
        return Json2.arr(body["sales"]).mapNotNull { e ->
            val o = Json2.obj(e) ?: return@mapNotNull null
            Sale(
                room = Json2.str(o["room"]),
                unit = Json2.str(o["unit"]),
                checkIn = Json2.day(o["checkIn"]),
                checkOut = Json2.day(o["checkOut"]),
                soldAt = Json2.str(o["soldAt"]),
                total = Json2.num(o["total"]),
                percent = Json2.num(o["percent"]),
                commission = Json2.num(o["commission"]),
            )
        }
    }

    suspend fun report(statementId: String): List<StatementLine> {
        val body = send("GET", "/api/owner/settlements/$statementId/report")
        return Json2.arr(body["lines"]).mapNotNull { e ->
            val o = Json2.obj(e) ?: return@mapNotNull null
            // status defaults to "" so StatementLine always holds a non-null status.
            val status = Json2.str(o["status"]) ?: ""
            StatementLine(
                code = Json2.str(o["code"]),
                guest = Json2.str(o["guest"]),
                room = Json2.str(o["room"]),
                checkIn = Json2.day(o["checkIn"]),
                checkOut = Json2.day(o["checkOut"]),
                status = status,
                total = Json2.num(o["total"]),
                percent = Json2.num(o["percent"]),
                commission = Json2.num(o["commission"]),
            )
        }
    }

    /** Hesabatın PDF faylını serverdən yükləyir. */
    suspend fun reportPdf(statementId: String): ByteArray = withContext(Dispatchers.IO) {
        // This request bypasses sendElement because the body is binary. It is a GET, so no CSRF
        // header is needed, and cookies still come from the shared client.
        val req = Request.Builder()
            .url("$base/api/owner/settlements/$statementId/report.pdf")
            .header("Accept", "application/pdf")
            .build()
        val resp = try { client.newCall(req).execute() }
                   catch (e: IOException) { throw ApiException("İnternet bağlantısı yoxdur və ya server cavab vermir.") }
        resp.use {
            // Any non-2xx status throws with its code. Only 401 gets the session-expired message,
            // and others show the numeric code.
            if (!it.isSuccessful) throw ApiException(
                if (it.code == 401) "Sessiya bitib. Yenidən daxil olun." else "PDF yüklənmədi (${it.code}).",
                it.code,
            )
            // Only a null body throws. A present but empty body returns a zero-length array.
            it.body?.bytes() ?: throw ApiException("PDF boşdur.")
        }
    }

    /** Ödəniş məlumatını göndərir. */
    suspend fun submitPayment(statementId: String, amount: Double, method: String,
        reference: String, paidOn: LocalDate, note: String?): String {
        // paidOn is sent as an ISO date and reference is trimmed.
        val body = send("POST", "/api/owner/settlements/$statementId/payment", buildJsonObject {
            put("amount", amount)
            put("method", method)
            put("reference", reference.trim())
            put("paidOn", paidOn.toString())
            // A note that is null or blank after trimming is sent as JSON null.
            put("note", note?.trim()?.takeIf { it.isNotEmpty() })
        })
        return Json2.str(body["message"]) ?: "Ödəniş məlumatı göndərildi."
    }

    // ---------- Səyahətçi endirimləri ----------

    suspend fun tariff(propertyId: String): Tariff {
        val body = send("GET", "/api/owner/property-page/$propertyId/tariff")
        // Keys come from JSON as strings and are converted to Int. Keys that are not integers, and
        // values that are not numbers, are dropped, so {"7": …, "x": …} keeps only key 7.
        val discounts = Json2.obj(body["discounts"])?.mapNotNull { (k, v) ->
            (k.toIntOrNull() ?: return@mapNotNull null) to (Json2.num(v) ?: return@mapNotNull null)
        }?.toMap() ?: emptyMap()
        // Room ids that Json2.str cannot read are dropped.
        return Tariff(discounts, Json2.arr(body["roomIds"]).mapNotNull { Json2.str(it) })
    }

    /**
     * Mirrors tariff: Int keys are written back as string keys, so a map read by tariff can be
     * saved unchanged.
     */
    suspend fun saveTariff(propertyId: String, discounts: Map<Int, Double>, roomIds: List<String>) {
        send("PUT", "/api/owner/property-page/$propertyId/tariff", buildJsonObject {
            putJsonObject("discounts") {
                // For example, mapOf(7 to 10.0) is written as {"7":10.0}.
                discounts.forEach { (k, v) -> put(k.toString(), v) }
            }
            putJsonArray("roomIds") { roomIds.forEach { add(JsonPrimitive(it)) } }
        })
    }

    // ---------- Dəstək ----------

    suspend fun supportTickets(): List<SupportTicket> {
        // sendElement is used because this endpoint replies with a top-level JSON array. Any
        // non-array reply falls through to Json2.arr(null), the same fallback used for missing
        // arrays.
        val body = sendElement("GET", "/api/v1/tala/support")
        return (body as? JsonArray ?: Json2.arr(null)).mapNotNull { e ->
            ticketOf(Json2.obj(e) ?: return@mapNotNull null)
        }
    }

    suspend fun openTicket(subject: String, category: String?, message: String, bookingCode: String?): SupportTicket {
        val body = send("POST", "/api/v1/tala/support", buildJsonObject {
            put("subject", subject.trim())
            // A null category is sent as JSON null.
            put("category", category)
            put("message", message.trim())
            // A booking code that is blank after trimming is sent as JSON null.
            put("bookingCode", bookingCode?.trim()?.takeIf { it.isNotEmpty() })
        })
        // The created ticket is read from the top-level reply object. Without an id it counts as a
        // failure.
        return ticketOf(body) ?: throw ApiException("Müraciət yaradılmadı.")
    }

    suspend fun ticket(id: String): Pair<SupportTicket?, List<SupportMessage>> {
        val body = send("GET", "/api/v1/tala/support/$id")
        // The ticket may be null while messages still load, because each is read independently.
        val t = Json2.obj(body["ticket"])?.let { ticketOf(it) }
        val msgs = Json2.arr(body["messages"]).mapNotNull { e ->
            val o = Json2.obj(e) ?: return@mapNotNull null
            SupportMessage(
                id = Json2.str(o["id"]) ?: return@mapNotNull null,
                staff = Json2.str(o["kind"]) == "staff",
                author = Json2.str(o["authorName"]),
                body = Json2.str(o["body"]) ?: "",
                createdAt = Json2.time(o["createdAt"]),
            )
        }
        return t to msgs
    }

    suspend fun replyTicket(id: String, message: String) {
        // The message is trimmed. Nothing is returned, so callers reload the ticket to see it.
        send("POST", "/api/v1/tala/support/$id/reply", buildJsonObject { put("message", message.trim()) })
    }

    /**
     * Returns null when there is no id, which is how openTicket detects a failed creation.
     */
    private fun ticketOf(o: JsonObject): SupportTicket? {
        return SupportTicket(
            id = Json2.str(o["id"]) ?: return null,
            code = Json2.str(o["code"]),
            subject = Json2.str(o["subject"]) ?: "",
            category = Json2.str(o["category"]),
            status = Json2.str(o["status"]) ?: "",
            createdAt = Json2.time(o["createdAt"]),
            updatedAt = Json2.time(o["updatedAt"]),
        )
    }

    // ---------- Çatdırıcı ----------

    private suspend fun send(method: String, path: String, body: JsonObject? = null, csrf: Boolean = true): JsonObject {
        // Arrays, and null from empty or unparsable bodies, become an empty object, so callers'
        // field lookups find nothing and fall back to their defaults.
        val element = sendElement(method, path, body, csrf)
        return element as? JsonObject ?: JsonObject(emptyMap())
    }

    /** Massiv da qaytara bilər (`/api/v1/tala/support`) — buna görə element açıq. */
    private suspend fun sendElement(method: String, path: String, body: JsonObject? = null, csrf: Boolean = true): JsonElement? = withContext(Dispatchers.IO) {
        // Accept-Language "az" is sent on JSON calls, so server error texts used below can arrive
        // in that language.
        val req = Request.Builder()
            .url(base + path)
            .header("Accept", "application/json")
            .header("Accept-Language", "az")
            .method(method, body?.toString()?.toRequestBody("application/json; charset=utf-8".toMediaType()))
            .apply {
                // The header is added only when csrf is true, the method is not GET, and a token
                // is stored.
                if (csrf && method != "GET") session.csrf?.let { header("X-CSRF-Token", it) }
            }
            .build()

        // IOException, including timeouts, becomes a message-only ApiException with no status.
        val resp = try { client.newCall(req).execute() }
                   catch (e: IOException) {
                       throw ApiException("İnternet bağlantısı yoxdur və ya server cavab vermir. Bağlantını yoxlayıb yenidən cəhd edin.")
                   }
        resp.use {
            // A missing body is treated as the empty string.
            val text = it.body?.string().orEmpty()
            // Parse failures, such as HTML error pages or empty bodies, yield null instead of
            // throwing, so a successful non-JSON reply returns null.
            val obj = runCatching { json.parseToJsonElement(text) }.getOrNull()
            val o = obj as? JsonObject
            // The server's message wins, then its title, then fixed text chosen by status. A 500
            // without a JSON body, for example, gives "Xəta baş verdi (500)." with status 500.
            if (!it.isSuccessful) {
                // Serverin mesajı varsa onu, yoxsa status koduna görə mətni göstəririk.
                throw ApiException(
                    message = Json2.str(o?.get("message")) ?: Json2.str(o?.get("title")) ?: when (it.code) {
                        401 -> "Sessiya bitib. Yenidən daxil olun."
                        403 -> "Bu əməliyyata icazə yoxdur."
                        404 -> "Tapılmadı."
                        429 -> "Çox sayda cəhd. Bir az sonra yenidən yoxlayın."
                        else -> "Xəta baş verdi (${it.code})."
                    },
                    status = it.code,
                )
            }
            // use closes the response before the parsed element is returned.
            obj
        }
    }
}
