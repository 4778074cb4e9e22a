/*
 * Draws a row of three equal-width wallet action buttons: "Пополнить", "Вывести" and "Отправить".
 * Each tap writes a mode string into the shared mode state and clears the shared message text. The
 * buttons only write to the states handed in by the caller and keep no state of their own.
 * Withdrawal is gated by the view model's checkOfficialAccess call, and sending also clears the
 * resolved nickname.
 */
package ru.syvano.app.ui.broadcast

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ru.syvano.app.ui.theme.goldAccent
import ru.syvano.app.ui.theme.goldBgDeep
import ru.syvano.app.ui.theme.goldBright

/**
 * Click handlers write only through these MutableState references, so any composable that reads
 * them recomposes after a tap.
 */
internal class WalletTabActionsItem(
    private val vm: BroadcastViewModel,
    private val modeState: MutableState<String>,
    private val msgState: MutableState<String>,
    private val resolvedNickState: MutableState<String?>,
) {

    /**
     * In each button, clip comes before background and clickable, so both the fill and the touch
     * ripple follow the 14 dp rounded corners.
     */
    @Composable
    operator fun invoke(item: LazyItemScope) {
        // weight(1f) on every Box splits the row width equally among the three buttons, with 8 dp
        // gaps between them.
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // Top-up is the only button with a gradient fill and runs no access check; a tap sets
            // mode to "topup" and clears the message.
            Box(
                Modifier.weight(1f).clip(RoundedCornerShape(14.dp))
                    .background(Brush.linearGradient(listOf(goldBright, goldAccent)))
                    .clickable { modeState.value = "topup"; msgState.value = "" }
                    .padding(vertical = 12.dp), contentAlignment = Alignment.Center
            ) { Text("Пополнить", color = goldBgDeep, fontSize = 13.sp, fontWeight = FontWeight.Bold) }
            // When checkOfficialAccess returns false, neither the mode nor the message changes.
            Box(
                Modifier.weight(1f).clip(RoundedCornerShape(14.dp))
                    .background(Color.Black.copy(alpha = 0.35f))
                    .border(1.dp, goldBright.copy(alpha = 0.25f), RoundedCornerShape(14.dp))
                    .clickable { if (vm.checkOfficialAccess()) { modeState.value = "withdraw"; msgState.value = "" } }
                    .padding(vertical = 12.dp), contentAlignment = Alignment.Center
            ) { Text("Вывести", color = goldBright, fontSize = 13.sp, fontWeight = FontWeight.Bold) }
            // Besides setting mode to "send" and clearing the message, this resets the resolved
            // nickname to null.
            Box(
                Modifier.weight(1f).clip(RoundedCornerShape(14.dp))
                    .background(Color.Black.copy(alpha = 0.35f))
                    .border(1.dp, goldBright.copy(alpha = 0.25f), RoundedCornerShape(14.dp))
                    .clickable { modeState.value = "send"; msgState.value = ""; resolvedNickState.value = null }
                    .padding(vertical = 12.dp), contentAlignment = Alignment.Center
            ) { Text("Отправить", color = goldBright, fontSize = 13.sp, fontWeight = FontWeight.Bold) }
        }
    }
}
