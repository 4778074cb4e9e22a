/*
 * Picks the capsule submit button text in bold: a draft with a non-null editTs reads as save, any
 * other draft as seal.
 */
package ru.syvano.app.ui.chat

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

internal class CapsuleSubmitLabel(
    private val draft: CapsuleDraft,
) {
    @Composable
    operator fun invoke(
        scope: RowScope,
    ) {
        Text(
            if (draft.editTs != null) "Сохранить" else "Запечатать",
            fontWeight = FontWeight.Bold,
        )
    }
}
