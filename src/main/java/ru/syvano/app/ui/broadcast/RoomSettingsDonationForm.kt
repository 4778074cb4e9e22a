/*
 * Draws a glass-styled card with a title, a hint and a single-line numeric field bound to the view
 * model's hunger value. The field is controlled: its text is rebuilt from uiState on each
 * recomposition, and every edit goes to vm.setHunger as a raw string. What the user sees therefore
 * depends entirely on what setHunger writes back into the state. Reading uiState.value during
 * composition is what makes the card recompose when that state changes.
 */
package ru.syvano.app.ui.broadcast

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.syvano.app.ui.theme.GlassBorder
import ru.syvano.app.ui.theme.GlassBrush
import ru.syvano.app.ui.theme.GoldBright

/* Карточка плана «Голод душ» с числовым полем ввода */
internal class RoomSettingsDonationForm(
    private val vm: ru.syvano.app.ui.broadcast.BroadcastViewModel,
    private val uiState: androidx.compose.runtime.State<ru.syvano.app.ui.broadcast.BroadcastViewModel.UiState>,
) {
    /**
     * The LazyItemScope receiver only restricts where this can be called; the body uses nothing
     * from it.
     */
    @androidx.compose.runtime.Composable
    operator fun androidx.compose.foundation.lazy.LazyItemScope.invoke() {
        androidx.compose.foundation.layout.Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(14.dp))
                .background(GlassBrush)
                .border(1.dp, GlassBorder, RoundedCornerShape(14.dp))
                .padding(horizontal = 12.dp, vertical = 10.dp),
            verticalArrangement = androidx.compose.foundation.layout.Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            androidx.compose.material3.Text(
                "Голод душ — план на месяц",
                color = Color.White,
                fontSize = 14.sp,
                fontWeight = androidx.compose.ui.text.font.FontWeight.Bold,
            )
            androidx.compose.material3.Text(
                "Заполняется донатом грехов",
                modifier = Modifier.padding(top = 2.dp, bottom = 6.dp),
                color = Color.White.copy(alpha = 0.5f),
                fontSize = 11.sp,
            )
            androidx.compose.material3.OutlinedTextField(
                value = if (uiState.value.hunger > 0) uiState.value.hunger.toString() else "",
                onValueChange = { value: String ->
                    vm.setHunger(
                        value,
                    )
                },
                modifier = Modifier.fillMaxWidth(),
                placeholder = { androidx.compose.material3.Text("…") },
                keyboardOptions = androidx.compose.foundation.text.KeyboardOptions(keyboardType = androidx.compose.ui.text.input.KeyboardType.Number),
                singleLine = true,
                shape = RoundedCornerShape(14.dp),
                colors = androidx.compose.material3.OutlinedTextFieldDefaults.colors(
                    focusedTextColor = Color.White,
                    unfocusedTextColor = Color.White,
                    focusedContainerColor = Color.White.copy(alpha = 0.06f),
                    unfocusedContainerColor = Color.White.copy(alpha = 0.04f),
                    cursorColor = GoldBright,
                    focusedBorderColor = GoldBright.copy(alpha = 0.4f),
                    unfocusedBorderColor = Color.White.copy(alpha = 0.12f),
                ),
            )
        }
    }
}
