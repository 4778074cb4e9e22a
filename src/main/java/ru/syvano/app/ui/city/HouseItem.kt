package ru.syvano.app.ui.city

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import ru.syvano.app.data.model.CityHouse

/**
 * Draws one house card per index; selection is kept by nick in shared state, so houses sharing a
 * nick select together.
 */
private class HouseItem(

    private val items: List<CityHouse>,

    private val onKnock: (String) -> Unit,

    private val glow: State<Float>,

    private val pickedHouse: MutableState<String?>
) : (
    androidx.compose.foundation.lazy.LazyItemScope,
    Int,
    androidx.compose.runtime.Composer,
    Int,
) -> Unit {

    override operator fun invoke(
        `$this$items`: androidx.compose.foundation.lazy.LazyItemScope,
        `index`: Int,
        `$composer`: androidx.compose.runtime.Composer,
        `$changed`: Int,
    ) {
        val h = items.get(index)
        HouseCard(
            nick = h.nick,
            days = h.days,
            online = h.online,
            alpha = glow.value,
            selected = pickedHouse.value == h.nick,
            onPick = { pickedHouse.value = if (pickedHouse.value == h.nick) null else h.nick },
            onKnock = {
                if (h.to.isNotBlank()) {
                    // Knocking is skipped when the target is blank.
                    onKnock(h.to)
                }
            },
            `$composer` = `$composer`,
        )
    }

}
