/*
 * Renders one house card in a lazy list, with the glow alpha and the picked nick shared across all
 * cards.
 */
package ru.syvano.app.ui.city

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import ru.syvano.app.data.model.CityHouse

@Composable
internal fun LazyItemScope.HouseItem(
    items: List<CityHouse>,
    onKnock: (String) -> Unit,
    glow: State<Float>,
    pickedHouse: MutableState<String?>,
    index: Int,
) {
        val h = items[index]
        // Picking toggles the selection by nick: picking the selected house clears pickedHouse,
        // and picking any other house stores its nick.
        HouseCard(
            nick = h.nick,
            days = h.days,
            online = h.online,
            alpha = glow.value,
            selected = pickedHouse.value == h.nick,
            onPick = { pickedHouse.value = if (pickedHouse.value == h.nick) null else h.nick },
            onKnock = {
                if (h.to.isNotBlank()) {
                    // Knocking does nothing when the house's to value is blank.
                    onKnock(h.to)
                }
            },
        )
}
