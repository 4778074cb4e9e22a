/*
 * Shows a card for buying an official status for a chosen number of months, for oneself or as a
 * gift to a phone number. Months, phone and result message are local `remember` state. The two
 * buttons pass the chosen months to the view model, and its callback text is written into `msg`
 * and shown under the card.
 */
package ru.syvano.app.ui.broadcast

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.syvano.app.ui.theme.goldAccent
import ru.syvano.app.ui.theme.goldBgDeep
import ru.syvano.app.ui.theme.goldBright
import ru.syvano.app.ui.theme.goldGlow

/** Официальный статус: тарифы, покупка себе и подарок по номеру. */
@Composable
fun OfficialCard(vm: BroadcastViewModel, ui: BroadcastViewModel.UiState) {
    // The term starts at 1 month and only changes through the 1/3/12 tiles below.
    var months by remember { mutableStateOf(1) }
    var phone by remember { mutableStateOf("") }
    var msg by remember { mutableStateOf("") }
    Column(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp))
            .background(Color.Black.copy(alpha = 0.35f))
            .border(1.dp, goldBright.copy(alpha = 0.25f), RoundedCornerShape(16.dp))
            .padding(horizontal = 14.dp, vertical = 12.dp)
    ) {
        Text("Официальный статус", color = goldGlow, fontSize = 14.sp, fontWeight = FontWeight.Bold)
        // Each tier is destructured into a name and a price, and the price is formatted with
        // `sinsText`.
        ui.officialTiers.forEach { (name, price) ->
            Text("$name — ${sinsText(price)}", color = Color.White.copy(alpha = 0.7f), fontSize = 12.sp)
        }
        Spacer(Modifier.height(8.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The tile equal to the current `months` is highlighted.
            listOf(1, 3, 12).forEach { m ->
                Box(
                    Modifier.weight(1f).clip(RoundedCornerShape(10.dp))
                        .background(if (m == months) goldBright.copy(alpha = 0.3f) else Color.White.copy(alpha = 0.06f))
                        .clickable { months = m }
                        .padding(vertical = 8.dp),
                    contentAlignment = Alignment.Center
                ) { Text("$m мес.", color = Color.White, fontSize = 12.sp) }
            }
        }
        Spacer(Modifier.height(8.dp))
        // The callback's text is shown whether or not the purchase succeeded.
        OfficialButton("Оформить себе") { vm.buyOfficial(months) { _, text -> msg = text } }
        Spacer(Modifier.height(8.dp))
        OutlinedTextField(
            phone, { phone = it.filter { c -> c.isDigit() || c == '+' }.take(16) },
            modifier = Modifier.fillMaxWidth(), singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone)
        )
        Spacer(Modifier.height(6.dp))
        OfficialButton("Подарить") {
            // The length check counts '+' as well, so "+12345678" (9 characters) only shows the
            // prompt.
            if (phone.length < 10) msg = "Введи номер"
            else vm.giftOfficial(phone, months) { ok, text -> msg = text; if (ok) phone = "" }
        }
        // The last message stays visible until another action replaces it.
        if (msg.isNotEmpty()) Text(msg, color = goldBright, fontSize = 12.sp, modifier = Modifier.padding(top = 6.dp))
    }
}

/**
 * Full-width gradient button shared by both actions on the card.
 */
@Composable
private fun OfficialButton(label: String, onClick: () -> Unit) {
    Box(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp))
            .background(Brush.linearGradient(listOf(goldBright, goldAccent)))
            .clickable(onClick = onClick)
            .padding(vertical = 10.dp),
        contentAlignment = Alignment.Center
    ) { Text(label, color = goldBgDeep, fontSize = 13.sp, fontWeight = FontWeight.Bold) }
}
