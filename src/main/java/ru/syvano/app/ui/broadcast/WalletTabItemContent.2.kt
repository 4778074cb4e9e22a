package ru.syvano.app.ui.broadcast

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.SimpleDateFormat
import java.util.Date
import ru.syvano.app.data.model.WalletTx
import ru.syvano.app.ui.theme.errorRed
import ru.syvano.app.ui.theme.goldBright

/**
 * Строка транзакции кошелька: сумма со знаком, описание (или вид операции) и дата.
 */
internal fun walletTabItemContent(
    items: List<Any?>,
    dateFmt: SimpleDateFormat,
): @Composable LazyItemScope.(Int) -> Unit = { index ->
    val t = items[index] as WalletTx
    val sign = if (t.amount >= 0) "+" else ""
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(Color.Black.copy(alpha = 0.25f))
            .padding(horizontal = 12.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Zero counts as a gain: it gets a plus sign and the gold colour, negatives keep their own
        // minus from formatting.
        Text(
            text = sign + ru.syvano.app.ui.broadcast.formatNum(t.amount),
            color = if (t.amount >= 0) goldBright else errorRed,
            fontSize = 14.sp,
            fontWeight = FontWeight.Black,
        )
        Spacer(modifier = Modifier.width(8.dp))
        // Weight makes this column take the width left after the amount and spacer, so long
        // descriptions shrink instead of pushing the row wider.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Falls back to the operation kind when the description is empty; only one line is
            // shown, with an ellipsis.
            Text(
                text = if (t.text.isNotEmpty()) t.text else t.kind,
                color = Color.White,
                fontSize = 12.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // The timestamp is read as epoch milliseconds and formatted with the shared formatter.
            Text(
                text = dateFmt.format(Date(t.ts)),
                color = Color.White.copy(alpha = 0.5f),
                fontSize = 10.sp,
            )
        }
    }
}
