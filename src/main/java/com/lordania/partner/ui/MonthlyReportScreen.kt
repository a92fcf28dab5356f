/*
 * Shows the partner's monthly statements: it loads the list once, picks the first, then loads the
 * chosen statement's lines and totals and offers its PDF. The first LaunchedEffect fills
 * statements and chosen. The second, keyed on chosen, reloads the lines whenever a chip changes
 * the choice, so lines always follow the list. The PDF button downloads the bytes, writes them
 * under the cache's reports folder, and opens them through FileProvider in a viewer app.
 */
package com.lordania.partner.ui

import android.content.Intent
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.core.content.FileProvider
import com.lordania.partner.data.ApiException
import com.lordania.partner.data.Labels
import com.lordania.partner.data.Statement
import com.lordania.partner.data.StatementLine
import com.lordania.partner.ui.theme.Brand
import java.io.File
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun MonthlyReportScreen(vm: PartnerViewModel, onBack: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Plain remember, so the list reloads each time the screen is entered.
    var statements by remember { mutableStateOf<List<Statement>>(emptyList()) }
    var chosen by remember { mutableStateOf<Statement?>(null) }
    // Null while loading, so no zero totals flash before the lines arrive.
    var lines by remember { mutableStateOf<List<StatementLine>?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    // Runs once per entry. An empty list leaves chosen null, so the page shows only its header and
    // chips.
    LaunchedEffect(Unit) {
        try { statements = vm.api.statements(); chosen = statements.firstOrNull() }
        catch (e: ApiException) { error = e.message }
    }
    LaunchedEffect(chosen) {
        // Cleared first, so the previous statement's lines vanish while the next ones load; a
        // successful load also clears an earlier error.
        lines = null
        chosen?.let { s ->
            try { lines = vm.api.report(s.id); error = null } catch (e: ApiException) { error = e.message }
        }
    }
    Page("Aylıq hesabat", chosen?.let { "${it.period} · ${it.propertyName ?: ""}" } ?: "", onBack) {
        error?.let { Note(it, Brand.danger) }
        ChipRow {
            statements.forEach { s -> CatChip("${s.period} · ${s.propertyName ?: ""}", s == chosen) { chosen = s } }
        }
        // With nothing chosen, the lines card and the PDF button are both skipped.
        val s = chosen ?: return@Page
        lines?.let { ls -> Card {
            ls.forEach { l ->
                Text("${l.code ?: ""} · ${l.guest ?: ""}", fontWeight = FontWeight.Bold)
                Note("${l.room ?: ""} · ${l.checkIn}–${l.checkOut} · ${Labels.reportLine(l.status)}")
                // fmt prints null as "—", so a missing total or percent shows a dash.
                Note("${fmt(l.total)} ${s.currency} · ${fmt(l.percent)}% · " +
                    "komissiya ${fmt(l.commission)} ${s.currency}")
            }
            // Only stays are sold, so these add up to the statement's bookings total and amount due.
            val stayed = ls.filter { it.status == "stayed" }
            // Null totals count as 0, so stays of 120.0 and 67.2 give "Satış: 187.2" with a count
            // of 2. The commission line below sums every line, not just stays.
            Title("Satış: ${fmt(stayed.sumOf { it.total ?: 0.0 })} ${s.currency} (${stayed.size})")
            Title("Komissiya: ${fmt(ls.sumOf { it.commission ?: 0.0 })} ${s.currency}")
        } }
        Button(onClick = {
            scope.launch {
                try {
                    val bytes = vm.api.reportPdf(s.id)
                    // FileProvider shares only the cache's "reports/" folder (res/xml/file_paths.xml).
                    val file = File(ctx.cacheDir, "reports/hesabat-${s.period}-${s.id}.pdf")
                    // The file is written on the IO dispatcher, and mkdirs creates reports/ on
                    // first use.
                    withContext(Dispatchers.IO) { file.parentFile!!.mkdirs(); file.writeBytes(bytes) }
                    val uri = FileProvider.getUriForFile(ctx, "com.lordania.partner.files", file)
                    // The read grant lets the viewer open the content URI. Any thrown error, such
                    // as ActivityNotFoundException when no PDF viewer exists, lands in the catch
                    // and becomes a toast.
                    ctx.startActivity(Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/pdf")
                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION))
                } catch (e: Exception) {
                    // Leaving the page cancels the download; that is no failure to report.
                    if (e !is CancellationException) vm.toast = e.message
                }
            }
        }) { Text("PDF") }
    }
}
