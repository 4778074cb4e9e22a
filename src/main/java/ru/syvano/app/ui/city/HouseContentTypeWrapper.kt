/*
 * Adapts a per-house content type function to an index lookup, so index must lie within the bounds
 * of items.
 */
package ru.syvano.app.ui.city

import ru.syvano.app.data.model.CityHouse

private class HouseContentTypeWrapper(
    private val contentType: Function1<CityHouse, Any?>,
    private val items: List<CityHouse>
) : (Int) -> Any? {

    override operator fun invoke(index: Int): Any? {
        return contentType(items[index])
    }

}
