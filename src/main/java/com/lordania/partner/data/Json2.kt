/*
 * Reads loosely typed kotlinx.serialization JSON into Kotlin values, turning missing, null, empty
 * or unparsable input into null instead of throwing. The readers build on each other: num and bool
 * try the primitive directly and then fall back to str, int falls back to num, day and time parse
 * on top of str, and booking combines all of them into a Booking.
 */
package com.lordania.partner.data

import java.time.LocalDate
import java.time.OffsetDateTime
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull

/**
 * JSON köməkçiləri:
 * - null, boş və ya uyğunsuz dəyər null sayılır (çökmə yoxdur);
 * - rəqəmlər həm ədəd, həm "24,5" kimi (virgüllü) mətn gələ bilər;
 * - id və ya zəruri tarixlər yararsız olanda rezervasiya atlanır.
 */
object Json2 {
    /**
     * JsonNull is itself a JsonPrimitive, so it has to be filtered explicitly; an empty string
     * also yields null, while whitespace-only text passes through.
     */
    fun str(e: JsonElement?): String? =
        (e as? JsonPrimitive)?.takeIf { it !is JsonNull }?.content
            ?.takeIf { it.isNotEmpty() }

    fun num(e: JsonElement?): Double? {
        (e as? JsonPrimitive)?.doubleOrNull?.let { return it }
        // Second pass for comma decimals: "24,5" becomes "24.5" and parses to 24.5.
        return str(e)?.replace(',', '.')?.toDoubleOrNull()
    }

    fun int(e: JsonElement?): Int? {
        (e as? JsonPrimitive)?.intOrNull?.let { return it }
        // The fallback truncates toward zero, so "2,9" gives 2.9 and then 2.
        return num(e)?.toInt()
    }

    fun bool(e: JsonElement?): Boolean? {
        (e as? JsonPrimitive)?.booleanOrNull?.let { return it }
        val s = str(e) ?: return null
        // This is a strict parse: only exactly "true" or "false" match, and text like "1" or "yes"
        // gives null.
        return s.toBooleanStrictOrNull()
    }

    /**
     * A missing or non-array element becomes an empty array, so callers can iterate without null
     * checks.
     */
    fun arr(e: JsonElement?): JsonArray = e as? JsonArray ?: JsonArray(emptyList())
    fun obj(e: JsonElement?): JsonObject? = e as? JsonObject

    /** Tarix yalnız YYYY-MM-DD: yalnız ilk 10 simvol (tarix) götürülür, uyğunsuz dəyər null. */
    fun day(e: JsonElement?): LocalDate? =
        str(e)?.take(10)?.let { runCatching { LocalDate.parse(it) }.getOrNull() }

    /** Tam zaman damğası (createdAt) — uyğunsuz dəyər null. */
    fun time(e: JsonElement?): OffsetDateTime? =
        str(e)?.let { runCatching { OffsetDateTime.parse(it) }.getOrNull() }

    /** Rezervasiya obyektini güvənli çıxarır; zəruri sahələr yararsızsa null. */
    fun booking(o: JsonObject): Booking? {
        // Without an id the whole object is skipped; the returns inside the checkIn and checkOut
        // arguments also abandon construction when either date is unusable.
        val id = str(o["id"]) ?: return null
        // Missing counts default to nights 0, adults 1, children 0 and one room. The guest name
        // falls back from counterpart to mainGuestName and then to a fixed text, and a missing
        // status becomes an empty string.
        return Booking(
            id = id,
            code = str(o["code"]),
            status = str(o["status"]).orEmpty(),
            propertyId = str(o["propertyId"]),
            propertyName = str(o["propertyName"]),
            roomId = str(o["roomId"]),
            roomName = str(o["roomName"]),
            checkIn = day(o["checkIn"]) ?: return null,
            checkOut = day(o["checkOut"]) ?: return null,
            nights = int(o["nights"]) ?: 0,
            adults = int(o["adults"]) ?: 1,
            children = int(o["children"]) ?: 0,
            roomsCount = int(o["roomsCount"]) ?: 1,
            guestName = str(o["counterpart"]) ?: str(o["mainGuestName"]) ?: "Qonaq",
            guestCode = str(o["guestId"]),
            guestCountry = str(o["customerCountry"]) ?: str(o["guestCountry"]),
            guestStatus = str(o["guestStatusAtBooking"]) ?: str(o["guestStatus"]),
            bookingFor = str(o["bookingFor"]),
            mainGuestName = str(o["mainGuestName"]),
            specialRequests = str(o["specialRequests"]),
            arrivalWindow = str(o["arrivalWindow"]),
            arrivalTime = str(o["arrivalTime"]),
            totalAmount = num(o["totalAmount"]),
            pricePerNight = num(o["pricePerNight"]),
            discountPercent = num(o["discountPercent"]),
            commissionPercent = num(o["commissionPercent"]),
            arrivedAt = str(o["arrivedAt"]),
            noShow = bool(o["noShow"]) ?: false,
            cancelReason = str(o["cancelReason"]),
            cancelledAt = str(o["cancelledAt"]),
            unread = int(o["unread"]) ?: 0,
            createdAt = time(o["createdAt"]),
        )
    }
}
