/*
 * Shows the sign-in form and passes a successful login result to vm.onLoggedIn. Identifier and
 * password survive recreation, while the error text and busy flag reset with the composition. A
 * press clears the old error, sets busy to disable the button, and starts the login in the
 * screen's coroutine scope. An ApiException's message becomes the error, and busy is cleared on
 * every outcome.
 */
package com.lordania.partner.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lordania.partner.R
import com.lordania.partner.data.ApiException
import com.lordania.partner.ui.theme.Brand
import kotlinx.coroutines.launch

/** Sign-in: identifier and password go to the API; its refusal shows under the fields. */
@Composable
fun LoginScreen(vm: PartnerViewModel) {
    var identifier by rememberSaveable { mutableStateOf("") }
    var password by rememberSaveable { mutableStateOf("") }
    // Plain remember, so after recreation the form comes back without an old message.
    var error by remember { mutableStateOf<String?>(null) }
    // True from the press until the request ends; it keeps a second request from starting while
    // one runs.
    var busy by remember { mutableStateOf(false) }
    // Tied to this screen's composition, so leaving the screen cancels a login still in flight.
    val scope = rememberCoroutineScope()
    Column(
        Modifier.fillMaxSize().background(Brand.soft).systemBarsPadding().padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Image(painterResource(R.drawable.lordania_logo), "Lordania", Modifier.size(96.dp))
        Text("Partner", color = Brand.primaryDark, fontSize = 24.sp, fontWeight = FontWeight.ExtraBold)
        OutlinedTextField(identifier, { identifier = it }, Modifier.fillMaxWidth(),
            label = { Text("E-poçt və ya telefon") }, singleLine = true)
        OutlinedTextField(password, { password = it }, Modifier.fillMaxWidth(),
            label = { Text("Şifrə") }, singleLine = true, visualTransformation = PasswordVisualTransformation())
        // Shown only after a refused login; the next press clears it before trying again.
        error?.let { Text(it, color = Brand.danger) }
        Button(
            onClick = {
                busy = true; error = null
                scope.launch {
                    // What happens after sign-in is up to onLoggedIn; this screen only hands over
                    // the login result. Only ApiException is caught here, but the finally resets
                    // busy whatever ends the request.
                    try { vm.onLoggedIn(vm.api.login(identifier, password)) }
                    catch (e: ApiException) { error = e.message }
                    finally { busy = false }
                }
            },
            modifier = Modifier.fillMaxWidth(),
            // The password is sent as typed, so only an empty one holds the button back.
            enabled = !busy && identifier.isNotBlank() && password.isNotEmpty(),
        ) { Text("Daxil ol") }
    }
}
