/*
 * Posts Android notifications for new partner notifications, which arrive either from a periodic
 * background worker or as push data, and sends the device's push token to the backend. start
 * creates the channels, schedules the unique periodic work and registers for push; stop cancels
 * that work, clears stored state and removes shown notifications. show and showPush share one
 * "seen" id set in private preferences, so an id already recorded by one path is skipped by the
 * other. Both paths end in post, which builds a notification that opens MainActivity with the id.
 */
package com.lordania.partner.data

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.compose.ui.graphics.toArgb
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging
import com.lordania.partner.MainActivity
import com.lordania.partner.R
import com.lordania.partner.ui.theme.Brand
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resume

object Alerts {
  private const val WORK = "talaofis-alerts"
  private const val PREFS = "talaofis_alerts"
  private val bookings = Channel("bookings", "Rezervasiyalar")
  private val messages = Channel("messages", "Mesajlar")
  private val reviews = Channel("reviews", "Rəylər")
  private val other = Channel("other", "Digər bildirişlər")

  fun start(context: Context) {
    createChannels(context)
    // Fifteen minutes is the shortest interval WorkManager allows for periodic work.
    val request = PeriodicWorkRequestBuilder<AlertWorker>(15, TimeUnit.MINUTES)
      .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
      .build()
    // KEEP means calling start again leaves an existing schedule and its timer untouched.
    WorkManager.getInstance(context).enqueueUniquePeriodicWork(WORK, ExistingPeriodicWorkPolicy.KEEP, request)
    registerPush(context)
  }

  fun stop(context: Context) {
    WorkManager.getInstance(context).cancelUniqueWork(WORK)
    // Removing the seen set makes the next poll after start record existing ids silently again
    // instead of notifying about the backlog.
    context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().clear().apply()
    NotificationManagerCompat.from(context).cancelAll()
  }

  fun show(context: Context, notifications: List<Notification>) {
    val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    val seen = prefs.getStringSet("seen", null)
    val currentIds = notifications.map { it.id }
    // First run only records what already exists, without notifying.
    if (seen == null) {
      prefs.edit().putStringSet("seen", currentIds.toSet()).apply()
      return
    }
    // Only unread, unseen items qualify; read ones are still recorded as seen below.
    val fresh = notifications.filter { !it.isRead && it.id !in seen }
    // Current ids come first, so the stored ids are cut when the total passes 300; duplicates
    // count toward the 300 before toSet, so the saved set can be smaller.
    prefs.edit().putStringSet("seen", (currentIds + seen).take(300).toSet()).apply()
    // The seen set is saved before the permission check, so items that arrive while permission is
    // denied are never posted later.
    if (fresh.isEmpty() || !allowed(context)) return

    // At most ten are posted per poll; the rest are already marked seen and stay silent.
    fresh.take(10).forEach {
      post(context, it.id, channelOf(it.type), titleOf(it), it.body ?: it.title)
    }
  }

  fun showPush(context: Context, data: Map<String, String>) {
    // A push without a non-blank id is dropped, because the id is used both to skip duplicates and
    // to identify the notification.
    val id = data["id"]?.takeIf(String::isNotBlank) ?: return
    val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    val seen = prefs.getStringSet("seen", null) ?: emptySet()
    // Unlike show, a missing set counts as empty here, so a push that arrives before the first
    // poll is still posted.
    if (id in seen) return
    prefs.edit().putStringSet("seen", (listOf(id) + seen).take(300).toSet()).apply()
    if (!allowed(context)) return

    val channel = when (data["category"]) {
      "bookings" -> bookings
      "messages" -> messages
      "reviews" -> reviews
      else -> other
    }
    val title = data["title"]?.takeIf(String::isNotBlank) ?: "TalaOfis"
    val text = data["body"]?.takeIf(String::isNotBlank) ?: title
    post(context, id, channel, title, text)
  }

  fun registerPush(context: Context) {
    // Nothing happens when no FirebaseApp is initialized.
    if (FirebaseApp.getApps(context).isEmpty()) return
    FirebaseMessaging.getInstance().token.addOnSuccessListener { sendToken(context, it) }
  }

  fun sendToken(context: Context, token: String) {
    val appContext = context.applicationContext
    val session = SessionStore(appContext)
    // No token is sent while SessionStore reports no session.
    if (!session.hasSession) return
    // Runs detached on a new IO scope; runCatching swallows any failure.
    CoroutineScope(Dispatchers.IO).launch { runCatching { PartnerApi(session).registerPush(token) } }
  }

  suspend fun unregisterPush(context: Context, api: PartnerApi) {
    if (FirebaseApp.getApps(context).isEmpty()) return
    // Turns the token task into a suspension; on failure it resumes with null, so the API is never
    // called.
    val token = suspendCancellableCoroutine<String?> { cont ->
      FirebaseMessaging.getInstance().token
        .addOnSuccessListener { cont.resume(it) }
        .addOnFailureListener { cont.resume(null) }
    } ?: return
    runCatching { api.unregisterPush(token) }
  }

  private fun post(context: Context, id: String, channel: Channel, title: String, text: String) {
    // Recreating an existing channel only updates its name, so this ensures the channels exist
    // even when post is reached through showPush without start.
    createChannels(context)
    // Using the id's hash as the request code gives each id its own PendingIntent, so
    // FLAG_UPDATE_CURRENT does not overwrite another notification's extra.
    val openIntent = PendingIntent.getActivity(
      context,
      id.hashCode(),
      Intent(context, MainActivity::class.java)
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        .putExtra(MainActivity.EXTRA_NOTIFICATION, id),
      PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
    )
    // On a secure lock screen this version shows only the app name and the title.
    val publicNotification = NotificationCompat.Builder(context, channel.id)
      .setSmallIcon(R.drawable.ic_notification)
      .setContentTitle("TalaOfis")
      .setContentText(title)
      .build()
    val n = NotificationCompat.Builder(context, channel.id)
      .setSmallIcon(R.drawable.ic_notification)
      .setColor(Brand.primary.toArgb())
      .setContentTitle(title)
      .setContentText(text)
      .setStyle(NotificationCompat.BigTextStyle().bigText(text))
      .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
      .setPublicVersion(publicNotification)
      .setAutoCancel(true)
      .setContentIntent(openIntent)
      .setPriority(NotificationCompat.PRIORITY_HIGH)
      .build()
    // The same hash is used as the notification id, so posting an id again replaces its
    // notification.
    NotificationManagerCompat.from(context).notify(id.hashCode(), n)
  }

  /**
   * POST_NOTIFICATIONS is a runtime permission only from API 33; on older versions posting is
   * always allowed.
   */
  private fun allowed(context: Context) =
    Build.VERSION.SDK_INT < 33 || ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED

  private fun createChannels(context: Context) {
    val manager = context.getSystemService(NotificationManager::class.java)
    listOf(bookings, messages, reviews, other).forEach {
      manager.createNotificationChannel(
        NotificationChannel(it.id, it.name, NotificationManager.IMPORTANCE_HIGH).apply {
          lockscreenVisibility = NotificationCompat.VISIBILITY_PRIVATE
        }
      )
    }
  }

  /**
   * Matches by prefix, so any type starting with BOOKING goes to bookings.
   */
  private fun channelOf(type: String) = when {
    type.startsWith("BOOKING") -> bookings
    type.startsWith("MESSAGE") -> messages
    type.startsWith("REVIEW") -> reviews
    else -> other
  }

  /**
   * Known types get fixed titles; any other type falls back to the server's title.
   */
  private fun titleOf(notification: Notification) = when (notification.type) {
    "BOOKING_NEW" -> "Yeni rezervasiya"
    "BOOKING_HOLD_EXPIRED", "BOOKING_CANCELLED_BY_ADMIN", "BOOKING_CANCELLED_BY_GUEST",
    "BOOKING_CANCELLED_BY_PARTNER" -> "Rezervasiya ləğv olundu"
    "BOOKING_CANCEL_REQUEST_APPROVED", "BOOKING_CANCEL_REQUEST_REJECTED" -> "Ləğv müraciətinə cavab verildi"
    "REVIEW_NEW" -> "Yeni rəy"
    "MESSAGE_NEW" -> "Yeni mesaj"
    else -> notification.title
  }

  private data class Channel(val id: String, val name: String)
}
