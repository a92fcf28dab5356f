/*
 * Maps backend status and type codes to Azerbaijani display text, returning any unrecognized code
 * unchanged so new server values still show something. The three ordered maps pair codes with
 * labels in a fixed listing order.
 */
package com.lordania.partner.data

/** UI etiketləri və görünüş köməkçiləri. */
object Labels {
    /**
     * Order matters: the no-show flag wins over any status, and the arrived label applies only to
     * confirmed bookings; every other case falls through to the string overload.
     */
    fun status(b: Booking): String = when {
        b.noShow -> "Gəlmədi"
        b.status == "confirmed" && b.arrived -> "Gəldi"
        else -> status(b.status)
    }

    fun status(s: String): String = when (s) {
        "pending" -> "Təsdiq gözləyir"
        "confirmed" -> "Təsdiqlənib"
        "no_show" -> "Gəlmədi"
        "cancelled" -> "Ləğv olunub"
        "completed" -> "Tamamlanıb"
        else -> s
    }

    fun statement(s: String): String = when (s) {
        "open" -> "Ödənilməyib"
        "payment_submitted" -> "Ödəniş yoxlanılır"
        "paid" -> "Ödənilib"
        else -> s
    }

    fun reportLine(s: String): String = when (s) {
        "stayed" -> "Qonaq qaldı"
        "cancelled" -> "Ləğv olundu"
        "no_show" -> "Gəlmədi"
        else -> s
    }

    fun propertyType(s: String?): String = when (s) {
        "hotel" -> "Otel"
        "apartment" -> "Mənzil"
        "villa" -> "Bağ evi"
        "hostel" -> "Hostel"
        "rent_car" -> "Rent a Car"
        "tour" -> "Tur"
        // A null type shows a dash rather than an empty label.
        null -> "—"
        else -> s
    }

    fun support(s: String): String = when (s) {
        "open" -> "Cavab gözlənilir"
        "pending" -> "Cavab verilib"
        "resolved" -> "Həll edilib"
        "closed" -> "Bağlanıb"
        else -> s
    }

    /**
     * Matching is case-insensitive, so "Vip" maps to "VIP", but an unknown code is returned with
     * its original casing; empty and null give null.
     */
    fun guestTier(code: String?): String? = when (code?.lowercase()) {
        "select" -> "Select"
        "verified" -> "Verified"
        "trusted" -> "Trusted"
        "vip" -> "VIP"
        "" -> null
        null -> null
        else -> code
    }

    /**
     * linkedMapOf keeps insertion order, so iterating yields the codes exactly as listed, ending
     * with the other option.
     */
    val cancelReasons: LinkedHashMap<String, String> = linkedMapOf(
        "no_availability" to "Yer yoxdur",
        "guest_request" to "Qonağın xahişi",
        "price_error" to "Qiymət səhvi",
        "property_issue" to "Obyektdə problem",
        "suspected_fraud" to "Şübhəli rezervasiya",
        "other" to "Digər",
    )

    val supportCategories: LinkedHashMap<String, String> = linkedMapOf(
        "booking" to "Rezervasiya",
        "calendar" to "Təqvim və qiymətlər",
        "rooms" to "Otaqlar",
        "property" to "Obyekt",
        "commission" to "Komissiya və balans",
        "reviews" to "Rəylər",
        "photos" to "Şəkillər",
        "debt" to "Borc",
        "account" to "Hesab",
        "other" to "Digər",
    )

    val paymentMethods: LinkedHashMap<String, String> = linkedMapOf(
        "bank_transfer" to "Bank köçürməsi",
        "card" to "Kartla ödəniş",
        "cash_office" to "Ofisdə nağd",
    )
}
