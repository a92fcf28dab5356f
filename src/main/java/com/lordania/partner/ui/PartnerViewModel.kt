/*
 * Holds the partner app's screen state as Compose-observable fields and loads it through
 * PartnerApi, using SessionStore for the stored session. On creation it checks for a stored
 * session, and if a partner is found it calls refresh. refresh fetches properties, bookings and
 * notifications in parallel, settles the selected property, and then loads that property's
 * reviews. The selected property id is kept in the "partner_ui" preferences so it survives
 * restarts. Derived values such as bookings and the unread counts are recomputed from that state
 * on every read.
 */
package com.lordania.partner.ui

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.lordania.partner.data.Alerts
import com.lordania.partner.data.ApiException
import com.lordania.partner.data.Booking
import com.lordania.partner.data.Notification
import com.lordania.partner.data.OwnedProperty
import com.lordania.partner.data.Partner
import com.lordania.partner.data.PartnerApi
import com.lordania.partner.data.Review
import com.lordania.partner.data.SessionStore
import com.lordania.partner.data.SupportTicket
import com.lordania.partner.data.ThreadInfo
import com.lordania.partner.data.bakuToday
import com.lordania.partner.data.BakuZone
import java.time.OffsetDateTime
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

/** Single source of truth the whole UI reads. */
class PartnerViewModel(app: Application) : AndroidViewModel(app) {
    private val session = SessionStore(app)
    val api = PartnerApi(session)
    val prefs: SharedPreferences = app.getSharedPreferences("partner_ui", Context.MODE_PRIVATE)

    var partner by mutableStateOf<Partner?>(null)
        private set
    var checking by mutableStateOf(true)   // resolving a stored session on launch
        private set
    var properties by mutableStateOf<List<OwnedProperty>>(emptyList())
        private set
    var propertyId by mutableStateOf<String?>(prefs.getString("property", null))
        private set
    private var allBookings by mutableStateOf<List<Booking>>(emptyList())
    var notifications by mutableStateOf<List<Notification>>(emptyList())
        private set
    var reviews by mutableStateOf<List<Review>>(emptyList())
        private set
    var loading by mutableStateOf(false)
        private set
    var error by mutableStateOf<String?>(null)
    var toast by mutableStateOf<String?>(null)

    init {
        viewModelScope.launch {
            // Any failure of the session check, not just a missing session, leaves partner null,
            // so launch lands signed out.
            partner = runCatching { if (session.hasSession) api.current() else null }.getOrNull()
            checking = false
            if (partner != null) refresh()
        }
    }

    /** Bookings of the selected property, or all bookings when none is selected. */
    val bookings: List<Booking> get() = allBookings.filter { propertyId == null || it.propertyId == propertyId }
    val property: OwnedProperty? get() = properties.firstOrNull { it.id == propertyId }
    /**
     * Sums over the filtered bookings, so it counts only the selected property unless none is
     * selected.
     */
    val unreadMessages: Int get() = bookings.sumOf { it.unread }
    val unreadNotifications: Int get() = notifications.count { !it.isRead }
    val unansweredReviews: Int get() = reviews.count { it.canReply }
    /**
     * Converts createdAt to a Baku-zone date before comparing with bakuToday(); a booking with a
     * null createdAt never matches.
     */
    val newBookingsToday: List<Booking> get() =
        bookings.filter { it.createdAt?.atZoneSameInstant(BakuZone)?.toLocalDate() == bakuToday() }

    fun onLoggedIn(value: Partner) { partner = value; refresh() }

    fun selectProperty(id: String?) {
        // A null id is stored too, which clears the saved selection. If the reviews fetch fails,
        // the previous list stays shown.
        propertyId = id; prefs.edit().putString("property", id).apply()
        viewModelScope.launch { reviews = runCatching { api.reviews(id) }.getOrDefault(reviews) }
    }

    /**
     * A quiet refresh shows no loading flag and no error text. A 401 still signs the partner out.
     */
    fun refresh(quiet: Boolean = false) {
        if (partner == null) return
        viewModelScope.launch {
            if (!quiet) loading = true
            // In coroutineScope a failed fetch is thrown to the catch below; a bare async would
            // also fail the launched coroutine, and that uncaught error crashes the app.
            try { coroutineScope {
                val props = async { api.properties() }
                val books = async { api.bookings() }
                val notifs = async { api.notifications() }
                properties = props.await()
                // If the saved id is missing or no longer among the fetched properties, the first
                // property is chosen. For example, a stored id of a deleted property falls back to
                // properties[0], or to null when the list is empty.
                if (propertyId == null || properties.none { it.id == propertyId }) {
                    propertyId = properties.firstOrNull()?.id
                    prefs.edit().putString("property", propertyId).apply()
                }
                allBookings = books.await(); notifications = notifs.await()
                Alerts.show(getApplication(), notifications)
                // Runs after propertyId is settled, so the reviews match the final selection. A
                // failure keeps the old reviews and does not fail the whole refresh.
                reviews = runCatching { api.reviews(propertyId) }.getOrDefault(reviews)
                error = null
            } } catch (e: Exception) {
                // A 401 clears only partner; the loaded lists stay until logout or the next
                // sign-in.
                if (e is ApiException && e.status == 401) partner = null
                else if (!quiet) error = e.message
            } finally { loading = false }
        }
    }

    fun findBooking(id: String): Booking? = allBookings.firstOrNull { it.id == id }

    /** Resolves a notification's property via its booking, then a UUID in its link, then the longest property name in its text. */
    fun propertyOf(n: Notification): OwnedProperty? {
        n.bookingId?.let { bookingId ->
            val id = findBooking(bookingId)?.propertyId
            if (id != null) properties.firstOrNull { it.id == id }?.let { return it }
        }
        val regex = Regex("[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}")
        val ids = regex.findAll(n.link ?: "").map { it.value.lowercase() }.toSet()
        // Both sides are lowercased, so an uppercase UUID in the link still matches a stored id.
        properties.firstOrNull { it.id.lowercase() in ids }?.let { return it }
        val text = "${n.title} ${n.body ?: ""}".lowercase()
        // The longest matching name wins. For example, in the text "sea view suite booked", both
        // "Sea View" and "Sea View Suite" match, and "Sea View Suite" is returned.
        return properties
            .filter { it.name.isNotBlank() && text.contains(it.name.lowercase()) }
            .maxByOrNull { it.name.length }
    }

    var threads by mutableStateOf<Map<String, ThreadInfo>>(emptyMap())
        private set
    var threadsLoading by mutableStateOf(false)
        private set
    private val staleThreads = mutableSetOf<String>()

    fun touchThread(bookingId: String) { staleThreads.add(bookingId) }

    fun loadThreads(force: Boolean = false) {
        // Ignores calls while a load is running, even forced ones.
        if (threadsLoading) return
        val cutoff = bakuToday().minusDays(180)
        // Takes read bookings that are active or checked out within the last 180 days, keeps the
        // 80 newest by createdAt, and then drops those already loaded unless forced or marked
        // stale.
        val wanted = bookings
            .filter { it.unread == 0 && (it.isActive || !it.checkOut.isBefore(cutoff)) }
            .sortedByDescending { it.createdAt }
            .take(80)
            .filter { force || !threads.containsKey(it.id) || it.id in staleThreads }
        if (wanted.isEmpty()) return
        viewModelScope.launch {
            threadsLoading = true
            // At most four message requests in flight at once.
            val gate = Semaphore(4)
            val loaded = wanted.map { b ->
                async {
                    gate.withPermit {
                        // A failed fetch gives null and is filtered out, so any existing
                        // ThreadInfo for that booking is kept.
                        runCatching { api.messages(b.id) }.getOrNull()?.let { list ->
                            b.id to ThreadInfo(list.maxByOrNull { it.createdAt ?: OffsetDateTime.MIN }, list.size)
                        }
                    }
                }
            }.awaitAll().filterNotNull()
            // Only fetched threads lose their stale mark; a failed one is fetched again next load.
            staleThreads.removeAll(loaded.map { it.first }.toSet())
            // Map addition replaces the entries for reloaded bookings and keeps all the others.
            threads = threads + loaded
            threadsLoading = false
        }
    }

    /** Nothing turns a demo mode on; the support form only reads it. */
    val isDemoMode: Boolean = false

    /** The server's message becomes the toast. */
    suspend fun replyToReview(review: Review, text: String): String = api.reply(review.id, text)

    suspend fun createThread(input: CreateThreadInput): SupportTicket =
        api.openTicket(input.subject, input.category, input.body, input.booking_code)

    /**
     * A String returned by block becomes the toast, and any other result shows done. Success is
     * followed by a quiet refresh; on an exception the toast is its message and no refresh runs.
     */
    fun act(done: String, block: suspend () -> Any?) {
        viewModelScope.launch {
            try {
                toast = (block() as? String) ?: done
                refresh(true)
            } catch (e: Exception) { toast = e.message }
        }
    }

    /**
     * Push unregistration runs before api.logout(). properties and propertyId are not cleared
     * here.
     */
    fun logout() {
        viewModelScope.launch {
            Alerts.unregisterPush(getApplication(), api)
            api.logout()
            partner = null
            allBookings = emptyList(); notifications = emptyList(); reviews = emptyList(); threads = emptyMap()
        }
    }
}
