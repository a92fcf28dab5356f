/*
 * Holds four fixed code-to-label maps that are built once, when the singleton is first accessed,
 * and never changed afterwards. Each map is read by plain key lookup, so a code missing from a map
 * yields null and the caller must supply its own fallback. mapOf keeps insertion order, so
 * iterating any map lists its entries in the order declared here.
 */
package com.lordania.partner.data

/**
 * Code → readable-label catalogs for room amenities, room types, bed types
 * and views.
 */
object RoomCatalog {
    /**
     * Amenity codes grouped under the section comments below. Because mapOf keeps insertion order,
     * these groups stay together when the map is iterated, and moving lines changes any list built
     * from it. Keys are exact lowercase snake_case strings, so lookups are case-sensitive: "wifi"
     * finds a label, while "WiFi" returns null. If a key were repeated, mapOf would keep only the
     * last label.
     */
    val amenities: Map<String, String> = mapOf(
        // In-room comforts
        "air_conditioning" to "Kondisioner",
        "heating" to "İstilik sistemi",
        "wifi" to "Pulsuz Wi-Fi",
        "desk" to "İş masası",
        "wardrobe" to "Paltar dolabı",
        "safe" to "Seyf",
        "iron" to "Ütü",
        "soundproofing" to "Səs izolyasiyası",
        "fan" to "Ventilyator",
        // Furniture & layout
        "sofa" to "Divan",
        "seating_area" to "Oturma guşəsi",
        "carpeted" to "Xalça döşəməsi",
        "tiled_floor" to "Kafel döşəmə",
        // Space & views
        "private_entrance" to "Ayrıca giriş",
        "balcony" to "Balkon",
        "terrace" to "Terras",
        "window" to "Pəncərə",
        "blackout_curtains" to "Qaranlıq pərdələr",
        // Bathroom
        "shower" to "Duş",
        "bathtub" to "Vanna",
        "hairdryer" to "Fen",
        "toiletries" to "Gigiyena vasitələri",
        "towels" to "Dəsmallar",
        "bathrobe" to "Xalat",
        "slippers" to "Terlik",
        "bidet" to "Bide",
        "toilet_paper" to "Tualet kağızı",
        "heated_floor" to "İsti döşəmə",
        // Electronics & entertainment
        "tv" to "Televizor",
        "smart_tv" to "Smart TV",
        "satellite_tv" to "Peyk kanalları",
        "streaming" to "Striminq xidmətləri",
        "telephone" to "Telefon",
        "usb_charging" to "USB şarj yuvası",
        // Kitchen & minibar
        "minibar" to "Mini-bar",
        "refrigerator" to "Soyuducu",
        "electric_kettle" to "Elektrik çaydanı",
        "coffee_machine" to "Qəhvə maşını",
        "kitchenette" to "Mini mətbəx",
        "microwave" to "Mikrodalğalı soba",
        "dining_table" to "Yemək masası",
        "drinking_water" to "İçməli su",
        // Property-wide
        "daily_housekeeping" to "Gündəlik təmizlik",
        "wake_up_service" to "Oyatma xidməti",
        "room_service" to "Otağa xidmət",
        "linen" to "Yataq dəsti",
        "laundry" to "Camaşırxana xidməti",
        "elevator_access" to "Liftlə çıxış",
        "ground_floor" to "Birinci mərtəbədə",
        "wheelchair_accessible" to "Əlil arabası üçün uyğun",
        "grab_rails" to "Tutacaqlar",
        // Safety & common areas
        "smoke_alarm" to "Tüstü siqnalizasiyası",
        "fire_extinguisher" to "Yanğınsöndürən",
        "first_aid_kit" to "İlk yardım dəsti",
        "key_card_access" to "Kartla giriş",
        "gym_access" to "Fitnes zalı",
        "pool_access" to "Hovuz",
        "spa_access" to "Spa mərkəzi",
        "sauna_access" to "Sauna / hamam",
        "parking" to "Parkinq",
        "airport_transfer" to "Hava limanı transferi",
        // Meals & services
        "lunch" to "Nahar",
        "dinner" to "Axşam yeməyi",
        "welcome_drink" to "Xoş gəldin içkisi",
        "early_checkin" to "Erkən giriş",
        "late_checkout" to "Gec çıxış",
    )

    /**
     * Room-type codes. The keys "single" and "double" also appear in bedTypes with different
     * labels, so a code must be looked up in the map that matches its field. For example,
     * roomTypes["double"] names a room, while bedTypes["double"] names a bed.
     */
    val roomTypes: Map<String, String> = mapOf(
        "single" to "Tək nəfərlik otaq",
        "double" to "İki nəfərlik otaq (bir çarpayı)",
        "twin" to "İki nəfərlik otaq (iki ayrı çarpayı)",
        "twin_double" to "İki nəfərlik otaq (bir və ya iki çarpayı)",
        "triple" to "Üç nəfərlik otaq",
        "quadruple" to "Dörd nəfərlik otaq",
        "family" to "Ailə otağı",
        "suite" to "Suite (lüks)",
        "deluxe" to "Deluxe otaq",
        "studio" to "Studiya",
        "apartment" to "Mənzil",
        "dormitory_bed" to "Yataqxanada çarpayı",
    )

    /**
     * Bed-type codes. A code that is not listed, such as "queen", returns null on lookup, because
     * the Queen and King sizes are keyed as large_double and extra_large_double.
     */
    val bedTypes: Map<String, String> = mapOf(
        "single" to "Tək nəfərlik çarpayı",
        "double" to "İkinəfərlik çarpayı",
        "large_double" to "Böyük ikinəfərlik çarpayı (Queen)",
        "extra_large_double" to "Çox böyük ikinəfərlik çarpayı (King)",
        "bunk" to "İkimərtəbəli çarpayı",
        "sofa_bed" to "Divan-çarpayı",
        "futon" to "Futon döşək",
    )

    /**
     * View codes. As in the other maps, a code that is not listed, such as "forest", gets null
     * from lookup, so callers need their own fallback text.
     */
    val views: Map<String, String> = mapOf(
        "" to "Mənzərə göstərilmir",
        "city" to "Şəhər mənzərəsi",
        "sea" to "Dəniz mənzərəsi",
        "mountain" to "Dağ mənzərəsi",
        "garden" to "Bağ mənzərəsi",
        "pool" to "Hovuz mənzərəsi",
        "courtyard" to "Həyət mənzərəsi",
        "landmark" to "Görməli yer mənzərəsi",
        "lake" to "Göl mənzərəsi",
        "river" to "Çay mənzərəsi",
    )
}
