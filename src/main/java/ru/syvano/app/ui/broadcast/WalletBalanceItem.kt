/*
 * Draws the wallet balance card as a lazy-list item from a BroadcastViewModel UI state. It stacks
 * a coin image and then either a loading spinner or the formatted balance. Below those come a unit
 * label and the month's earnings. It only reads the state it is given and keeps none of its own.
 */
package ru.syvano.app.ui.broadcast

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import kotlin.collections.last
import ru.syvano.app.ui.theme.GoldBright

/** Баланс кошелька. */
@Composable
internal fun LazyItemScope.WalletBalanceItem(ui: BroadcastViewModel.UiState) {
    // The clip and the border use the same 18dp rounded shape, so the translucent background and
    // the outline share their corners.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(18.dp))
            .background(Color.Black.copy(alpha = 0.35f))
            .border(1.dp, GoldBright.copy(alpha = 0.25f), RoundedCornerShape(18.dp))
            .padding(vertical = 18.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        SinCoin(64.dp)
        Spacer(Modifier.height(8.dp))
        // Only the balance number changes to a spinner while the wallet loads. The monthly
        // earnings line below still shows ui.monthEarned.
        if (ui.walletLoading) {
            CircularProgressIndicator(modifier = Modifier.size(24.dp), color = GoldBright, strokeWidth = 3.dp)
        } else {
            Text(text = formatNum(ui.balance), color = Color.White, fontSize = 30.sp, fontWeight = FontWeight.Black)
        }
        // The unit label is the last space-separated word of sinsText(0). If that text holds no
        // space, the whole string is shown.
        Text(text = sinsText(0).split(" ").last(), color = GoldBright, fontSize = 13.sp)
        Text("Заработано за месяц: ${formatNum(ui.monthEarned)}", color = Color.White.copy(alpha = 0.6f), fontSize = 12.sp)
    }
}
