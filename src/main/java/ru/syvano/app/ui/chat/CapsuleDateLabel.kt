/*
 * Renders the capsule date button label from shared mutable state, showing the formatted open time
 * or a prompt to pick one.
 */
package ru.syvano.app.ui.chat

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import ru.syvano.app.ui.theme.gold

internal class CapsuleDateLabel(
    private val openAt: MutableState<Long>,
) {
    @Composable
    operator fun invoke(
        scope: RowScope,
    ) {
        // Reading openAt.value subscribes to changes, but the clock is not state, so the label
        // switches to the prompt only on a later recomposition.
        Text(
            // Shows the chosen date only while it still lies in the future
            if (openAt.value > System.currentTimeMillis()) {
                formatCapsuleDate(openAt.value)
            } else {
                "Выбрать дату и время"
            },
            color = gold,
        )
    }
}
