/*
 * Adapts a per-live content type function to an index lookup, so index must lie within the bounds
 * of items.
 */
package ru.syvano.app.ui.city

import ru.syvano.app.data.model.CityLive

private class LiveContentTypeWrapper(
    private val contentType: Function1<CityLive, Any?>,
    private val items: List<CityLive>
) : (Int) -> Any? {

    override operator fun invoke(index: Int): Any? {
        return contentType(items[index])
    }

}
