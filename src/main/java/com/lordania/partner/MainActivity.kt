/*
 * Chooses the partner app's Compose screen from the view model's session state: a spinner while
 * the session is checked, the login screen when there is no partner, and otherwise the main app.
 * Once a partner is set, it starts the alert service, asks for notification permission on Android
 * 13 and later, and quietly refreshes every 60 seconds while the activity is resumed. A
 * notification tap sets a Compose state flag, whether the tap launches the activity or reaches it
 * while it is running. The main app reads that flag and clears it.
 */
package com.lordania.partner

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import com.lordania.partner.data.Alerts
import com.lordania.partner.ui.LoginScreen
import com.lordania.partner.ui.PartnerViewModel
import com.lordania.partner.ui.theme.PartnerTheme
import kotlinx.coroutines.delay

class MainActivity : ComponentActivity() {

    /** Bildirime dokunulduğunda bildirimler ekranını açmak için. */
    private var openNotifications by mutableStateOf(false)

    /**
     * Runs when the activity is already alive. Because the flag is Compose state, setting it
     * recomposes the UI so the main app can open notifications.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        if (intent.hasExtra(EXTRA_NOTIFICATION)) openNotifications = true
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // The flag is assigned rather than only set to true, so a launch without the extra leaves
        // it false.
        openNotifications = intent?.hasExtra(EXTRA_NOTIFICATION) == true
        setContent {
            PartnerTheme {
                val vm: PartnerViewModel = viewModel()
                val context = LocalContext.current
                val lifecycleOwner = LocalLifecycleOwner.current

                // ── Bildirim izni (Android 13+) ──
                val permissionLauncher = rememberLauncherForActivityResult(
                    ActivityResultContracts.RequestPermission()
                ) { /* isteğe bağlı; reddedilirse uygulama yine de çalışır */ }

                // Giriş yapılınca uyarı servisini başlat + izni iste
                LaunchedEffect(vm.partner) {
                    if (vm.partner != null) {
                        Alerts.start(context)
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                            val granted = ContextCompat.checkSelfPermission(
                                context, Manifest.permission.POST_NOTIFICATIONS
                            ) == PackageManager.PERMISSION_GRANTED
                            if (!granted) {
                                permissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
                            }
                        }
                    } else if (!vm.checking) {
                        // Skipped while checking, so the alert service is stopped only after the
                        // session check ends without a partner, not during startup.
                        Alerts.stop(context)
                    }
                }

                // ── Arka plan tazeliği: uygulama açıkken 60 sn'de bir sessiz yenile ──
                // (sadece giriş yapılıyken çalışır)
                LaunchedEffect(vm.partner) {
                    if (vm.partner != null) {
                        // The loop is cancelled when the activity leaves RESUMED and starts again
                        // on return. A change of partner cancels the whole effect.
                        lifecycleOwner.repeatOnLifecycle(Lifecycle.State.RESUMED) {
                            while (true) {
                                // Waits before refreshing, so the first quiet refresh comes 60
                                // seconds after each resume.
                                delay(60_000)
                                vm.refresh(quiet = true)
                            }
                        }
                    }
                }

                // ── Toast mesajlarını göster ──
                LaunchedEffect(vm.toast) {
                    vm.toast?.let { msg ->
                        if (msg.isNotBlank()) Toast.makeText(context, msg, Toast.LENGTH_LONG).show()
                    }
                    // Clearing the toast lets the same message be shown again later. The rerun
                    // this triggers sees null and shows nothing.
                    vm.toast = null
                }

                when {
                    vm.checking -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        CircularProgressIndicator()
                    }
                    // The callback passed to the main app clears the flag, so one tap opens
                    // notifications once.
                    vm.partner == null -> LoginScreen(vm)
                    else -> App(vm, openNotifications) { openNotifications = false }
                }
            }
        }
    }

    /**
     * Only the presence of this extra is checked; its value is never read.
     */
    companion object { const val EXTRA_NOTIFICATION = "talaofis.notification" }
}
