/*
 * Renders a fixed PremiumActionCard with a lightbulb icon and literal Russian text inviting ideas
 * to improve the service. A tap sends the "suggestion" route to onNavigate.
 */
package ru.syvano.app.ui.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lightbulb
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

/**
 * Home screen item: suggestion card.
 */
@Composable
fun LazyItemScope.HomeScreenSuggestionItem(
    onNavigate: (String) -> Unit,
) {
    PremiumActionCard(
        icon = Icons.Default.Lightbulb,
        title = "Предложение по развитию",
        subtitle = "Расскажите, как улучшить сервис",
        onClick = remember(onNavigate) { { onNavigate("suggestion") } },
    )
}
