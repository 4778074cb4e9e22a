/*
 * Shows the current shared message as a full-width line of small gold text.
 */
package ru.syvano.app.ui.broadcast

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.sp

import ru.syvano.app.ui.theme.goldBright

internal class WalletTabMessageItem(
    private val msgState: MutableState<String>,
) {

    @Composable
    operator fun invoke(item: LazyItemScope) {
        // Reading msgState.value here makes the item recompose whenever the message changes; an
        // empty string renders blank text.
        val s = msgState.value
        Text(s, modifier = Modifier.fillMaxWidth(), color = goldBright, fontSize = 12.sp)
    }
}
