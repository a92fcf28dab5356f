/*
 * Serves as the OkHttp cookie jar and CSRF-token store, with cookies held in an in-memory map
 * keyed by cookie name and mirrored into encrypted preferences. The constructor reloads stored
 * cookies. saveFromResponse merges each response's cookies and persists them, and loadForRequest
 * hands matching ones back to outgoing requests. The synchronized methods share the one map, and
 * clear resets both the map and the preferences.
 */
package com.lordania.partner.data

import android.content.Context
import android.content.SharedPreferences

import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl

import com.lordania.partner.BuildConfig

// Oturum çerezlerini ve CSRF belirtecini şifreli SharedPreferences'ta tutan CookieJar.
// Kalıcı çerezler HTTP dizgisi hâlinde saklanır ve açılışta süresi dolmamış olanlar geri yüklenir.
class SessionStore(context: Context) : CookieJar {

    private val prefs = EncryptedSharedPreferences.create(
        context,
        "lordania_partner_session",
        MasterKey.Builder(context).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build(),
        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
    )

    // Ada göre tutulan çerezler.
    private val cookies = mutableMapOf<String, Cookie>()

    // CSRF belirteci.
    var csrf: String?
        get() = prefs.getString(KEY_CSRF, null)
        set(value) { prefs.edit().putString(KEY_CSRF, value).apply() }

    init {
        val now = System.currentTimeMillis()
        for (spec in prefs.getStringSet(KEY_COOKIES, emptySet())!!) {
            val url = HttpUrl.Builder()
                .scheme("https")
                .host(prefs.getString(KEY_HOST, HOST) ?: HOST)
                .build()
            // Cookie.parse yields null for a malformed string or one whose domain does not match
            // the rebuilt https URL, so such cookies are dropped along with expired ones; a
            // repeated name keeps the last one read.
            Cookie.parse(url, spec)
                ?.takeIf { it.expiresAt > now }
                ?.let { cookies[it.name] = it }
        }
    }

    val hasSession: Boolean
        /**
         * Expiry is checked on every read, so a stored session cookie stops counting once its time
         * passes, even with no write.
         */
        @Synchronized get() = cookies.values.any {
            it.name == SESSION_COOKIE && it.expiresAt > System.currentTimeMillis()
        }

    @Synchronized
    override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
        val now = System.currentTimeMillis()
        for (cookie in cookies) {
            // An expiry at or before now, as when a server deletes a cookie, removes the stored
            // cookie of that name; since the key is only the name, cookies sharing a name but
            // differing in domain or path replace each other.
            if (cookie.expiresAt <= now) this.cookies.remove(cookie.name)
            else this.cookies[cookie.name] = cookie
        }
        persist()
    }

    @Synchronized
    override fun loadForRequest(url: HttpUrl): List<Cookie> {
        val now = System.currentTimeMillis()
        return cookies.values.filter { it.expiresAt > now && it.matches(url) }
    }

    @Synchronized
    fun clear() {
        cookies.clear()
        // This wipes every preference, the CSRF token and host included, not just cookies.
        prefs.edit().clear().apply()
    }

    /**
     * Runs only from saveFromResponse while its lock is held; non-persistent session cookies stay
     * in memory and are lost when the process ends.
     */
    private fun persist() {
        prefs.edit()
            // Yalnızca kalıcı çerezler saklanır.
            .putStringSet(KEY_COOKIES, cookies.values.filter { it.persistent }
                .map { it.toString() }.toSet())
            .putString(KEY_HOST, HOST)
            .apply()
    }

    private companion object {
        // Cookies are restored for the API's own host, so they match its requests again.
        val HOST: String = BuildConfig.API_BASE.toHttpUrl().host
        const val SESSION_COOKIE = "tv_session"
        const val KEY_COOKIES = "cookies"
        const val KEY_HOST = "host"
        const val KEY_CSRF = "csrf"
    }
}
