package ru.syvano.app.ui.broadcast

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.Dp
import ru.syvano.app.R

/** Монета «грехов». */
@Composable
fun SinCoin(size: Dp) {
    Image(painterResource(R.drawable.sin_coin_art), null, Modifier.size(size))
}

/** 10000 -> "10 000". */
fun formatNum(n: Int): String {
    // Grouping runs on the reversed digits so groups of three count from the right: 1234567 -> "1
    // 234 567".
    val s = kotlin.math.abs(n).toString().reversed().chunked(3).joinToString(" ").reversed()
    return if (n < 0) "-$s" else s
}

/** "1 грех", "2 греха", "5 грехов". */
fun sinsText(n: Int): String {
    val m100 = n % 100
    val m10 = n % 10
    val word = when {
        // Checked first: 11 to 14 end in 1 to 4 but take the plural, so 112 -> "112 грехов".
        m100 in 11..14 -> "грехов"
        m10 == 1 -> "грех"
        m10 in 2..4 -> "греха"
        else -> "грехов"
    }
    return "${formatNum(n)} $word"
}
