/*
 * Turns a per-house key function into an index-based one by looking up the house in items.
 */
package ru.syvano.app.ui.city

import ru.syvano.app.data.model.CityHouse

private class HouseKeyWrapper(
    private val key: Function1<CityHouse, Any>,
    private val items: List<CityHouse>
) : (Int) -> Any {

    override operator fun invoke(index: Int): Any {
        return key(items[index])
    }

}
