/*
 * Shows the partner's commission settings and statements, both loaded together whenever a version
 * counter changes. Each commission card can propose a new percent within the allowed range. Each
 * statement card can expand its sales and, when payable, submit a payment. Every change goes
 * through vm.act and then bumps the counter so that both lists are read again. The monthly report
 * opens through the openReport callback.
 */
package com.lordania.partner.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import com.lordania.partner.data.ApiException
import com.lordania.partner.data.Commission
import com.lordania.partner.data.CommissionRules
import com.lordania.partner.data.Labels
import com.lordania.partner.data.Sale
import com.lordania.partner.data.Statement
import com.lordania.partner.data.bakuToday
import com.lordania.partner.ui.theme.Brand
import java.time.LocalDate
import kotlinx.coroutines.launch

@Composable
fun FinanceScreen(vm: PartnerViewModel, onBack: () -> Unit, openReport: () -> Unit) {
    // Bumped after each change so the page reads the server's new state.
    var version by remember { mutableIntStateOf(0) }
    // The rules and the per-property commissions arrive from the API as one pair.
    var commission by remember { mutableStateOf<Pair<CommissionRules, List<Commission>>?>(null) }
    var statements by remember { mutableStateOf<List<Statement>>(emptyList()) }
    var error by remember { mutableStateOf<String?>(null) }
    LaunchedEffect(version) {
        try {
            // The two calls run in order. If statements throws, the new commission value stays on
            // screen while error is set.
            commission = vm.api.commission(); statements = vm.api.statements(); error = null
        } catch (e: ApiException) { error = e.message }
    }
    // Passed to every card, so any successful change reloads the whole page.
    val reload: () -> Unit = { version++ }
    Page("Maliyyə", "Komissiya və hesablaşma", onBack) {
        error?.let { Note(it, Brand.danger) }
        Button(onClick = openReport) { Text("Aylıq hesabat") }
        // The commission block stays absent until its first load succeeds.
        commission?.let { (rules, list) ->
            Title("Komissiya")
            Note("Qaydalar: minimum ${fmt(rules.minimum)}%, maksimum ${fmt(rules.maximum)}%, " +
                "TAC ${fmt(rules.tac)}% (${rules.tacMinimumDays} gün)")
            list.forEach { CommissionCard(vm, rules, it, reload) }
        }
        Title("Hesablar")
        statements.forEach { StatementCard(vm, it, reload) }
    }
}

@Composable
private fun CommissionCard(vm: PartnerViewModel, rules: CommissionRules, c: Commission, reload: () -> Unit) {
    // Keyed on the current percent, so a reload that changes it resets the field to the new value.
    // Otherwise the typed text survives recomposition.
    var text by remember(c.percent) { mutableStateOf(fmt(c.percent)) }
    Card {
        Title(c.name + (c.badge?.let { " · $it" } ?: ""))
        Note("Cari faiz: ${fmt(c.percent)}% · minimum ${fmt(c.minimum)}%" +
            if (c.applies) "" else " · tətbiq olunmur")
        Note("Reytinq ${fmt(c.rating)} (${c.reviewCount} rəy)")
        c.changedAt?.let { Note("Son dəyişiklik: ${stamp(it)}") }
        c.tacLockedUntil?.let { Note("TAC kilidi: ${stamp(it)} tarixinədək") }
        // With a debt restriction, the notice replaces both the field and the button.
        if (c.debtRestricted) Note("Ödənilməmiş borc var: faiz dəyişdirilə bilməz.", Brand.danger)
        else {
            // The bounds are inclusive: with a minimum of 10 and a maximum of 25, both 10 and 25
            // enable the button, while 9.5, 26 and any non-number do not.
            val v = text.toDoubleOrNull()
            OutlinedTextField(text, { text = it }, Modifier.fillMaxWidth(), singleLine = true,
                label = { Text("Yeni faiz (${fmt(c.minimum)}–${fmt(rules.maximum)}%)") })
            // The server also checks that the percent it holds is still the one shown, so a stale
            // page can't overwrite someone else's change.
            Button(onClick = {
                vm.act("Komissiya dəyişdirildi.") {
                    // The request carries the new value and the percent shown. Only the second
                    // part of the reply is handed to vm.act, and also runs reload only after the
                    // call returns.
                    vm.api.changeCommission(c.propertyId, v!!, c.percent).second.also { reload() }
                }
            }, enabled = v != null && v >= c.minimum && v <= rules.maximum) { Text("Dəyiş") }
        }
    }
}

@Composable
private fun StatementCard(vm: PartnerViewModel, s: Statement, reload: () -> Unit) {
    // Sales stay null until requested. A non-null list, even an empty one, means the section is
    // expanded.
    var sales by remember { mutableStateOf<List<Sale>?>(null) }
    val scope = rememberCoroutineScope()
    Card {
        Title("${s.period} · ${s.propertyName ?: ""}")
        Text(Labels.statement(s.status), fontWeight = FontWeight.Bold,
            color = if (s.status == "paid") Brand.success else Brand.accent)
        Note("Rezervasiyalar: ${s.bookings} · cəmi ${fmt(s.bookingsTotal)} ${s.currency}")
        Text("Ödəniləcək: ${fmt(s.amountDue)} ${s.currency}", fontWeight = FontWeight.Bold)
        s.dueDate?.let { Note("Son ödəmə tarixi: $it") }
        if (s.restricted) Note("Borca görə məhdudiyyət qoyulub.", Brand.danger)
        s.paymentReference?.let { ref ->
            Note("Ödəniş: $ref" + s.paymentSubmittedAt?.let { " · ${stamp(it)}" }.orEmpty())
        }
        s.rejectionReason?.let { Note("Rədd səbəbi: $it", Brand.danger) }
        TextButton(onClick = {
            if (sales != null) sales = null
            else scope.launch {
                // The same button shows and hides the sales. Loading runs in this composable's
                // scope and reports an API failure through vm.toast, not through the page's error.
                try { sales = vm.api.sales(s.id) } catch (e: ApiException) { vm.toast = e.message }
            }
        }) { Text(if (sales == null) "Satışlar" else "Satışları gizlət") }
        sales?.forEach {
            Note("${it.room ?: ""} · ${it.checkIn}–${it.checkOut} · ${fmt(it.total)} ${s.currency} · " +
                "${fmt(it.percent)}% = ${fmt(it.commission)} ${s.currency}")
        }
        // The payment form appears inside the card only when the statement allows payment.
        if (s.canPay) PaymentForm(vm, s, reload)
    }
}

@Composable
private fun PaymentForm(vm: PartnerViewModel, s: Statement, reload: () -> Unit) {
    // The form is prefilled with the full amount due and the first payment method key in
    // Labels.paymentMethods.
    var amount by remember { mutableStateOf(fmt(s.amountDue)) }
    var method by remember { mutableStateOf(Labels.paymentMethods.keys.first()) }
    var reference by remember { mutableStateOf("") }
    var paidOn by remember { mutableStateOf(bakuToday().toString()) }
    var note by remember { mutableStateOf("") }
    val sum = amount.toDoubleOrNull()
    // A date that doesn't parse as yyyy-MM-dd gives null and disables sending.
    val day = runCatching { LocalDate.parse(paidOn.trim()) }.getOrNull()
    Title("Ödəniş")
    OutlinedTextField(amount, { amount = it }, Modifier.fillMaxWidth(), singleLine = true,
        label = { Text("Məbləğ (${s.currency})") })
    ChipRow { Labels.paymentMethods.forEach { (code, label) -> CatChip(label, method == code) { method = code } } }
    OutlinedTextField(reference, { reference = it }, Modifier.fillMaxWidth(), singleLine = true,
        label = { Text("Referans") })
    OutlinedTextField(paidOn, { paidOn = it }, Modifier.fillMaxWidth(), singleLine = true,
        label = { Text("Ödəniş tarixi (YYYY-MM-DD)") })
    OutlinedTextField(note, { note = it }, Modifier.fillMaxWidth(), label = { Text("Qeyd") })
    // Sending needs a positive amount, a non-blank reference and a valid date. The note is passed
    // as typed, even when empty. reload runs only after submitPayment returns.
    Button(onClick = {
        vm.act("Ödəniş göndərildi.") {
            vm.api.submitPayment(s.id, sum!!, method, reference, day!!, note).also { reload() }
        }
    }, enabled = sum != null && sum > 0 && reference.isNotBlank() && day != null) { Text("Göndər") }
}
