package com.lordania.partner.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lordania.partner.data.BakuZone
import com.lordania.partner.data.Labels
import com.lordania.partner.ui.theme.Brand
import java.time.OffsetDateTime
import java.time.format.DateTimeFormatter

// Small pieces that the screens share.

/** Support categories: slug to label, in the order the form lists them. */
val CATEGORIES: Map<String, String> = Labels.supportCategories

fun catLabel(slug: String): String = CATEGORIES[slug] ?: slug

private val stampFormat = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm")

/** A time as Baku's clock shows it, e.g. "17.12.2026 14:05". */
fun stamp(time: OffsetDateTime): String = time.atZoneSameInstant(BakuZone).format(stampFormat)

/** The back arrow on a round shade, for the dark page headers. */
@Composable
fun CircleBack() {
    Icon(
        Icons.AutoMirrored.Filled.ArrowBack, "Geri", tint = Color.White,
        modifier = Modifier.clip(CircleShape).background(Color.White.copy(.15f)).padding(6.dp),
    )
}

/** A white rounded panel whose children stand in a column. */
@Composable
fun Card(content: @Composable ColumnScope.() -> Unit) {
    Surface(Modifier.fillMaxWidth(), RoundedCornerShape(16.dp), Color.White, shadowElevation = 1.dp) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp), content = content)
    }
}

@Composable
fun Title(text: String) {
    Text(text, color = Brand.text, fontSize = 16.sp, fontWeight = FontWeight.Bold)
}

@Composable
fun Note(text: String, color: Color = Brand.muted) {
    Text(text, color = color, fontSize = 13.sp)
}

@Composable
fun CatChip(label: String, selected: Boolean, onClick: () -> Unit) {
    FilterChip(selected, onClick, label = { Text(label) })
}

/** A support request as the demo branch of the request form builds it. */
data class Thread(
    val id: String,
    val subject: String,
    val status: String,
    val has_unread_admin: Boolean,
    val last_message_at: String,
    val created_at: String,
    val last_message_preview: String,
)

/** What the request form hands to PartnerViewModel.createThread. */
data class CreateThreadInput(
    val subject: String,
    val body: String,
    val category: String?,
    val booking_code: String?,
)
