/*
 * Turns a per-live key function into an index-based one by looking up the entry in items.
 */
package ru.syvano.app.ui.city

import ru.syvano.app.data.model.CityLive

private class LiveKeyWrapper(
    private val key: Function1<CityLive, Any>,
    private val items: List<CityLive>
) : (Int) -> Any {

    override operator fun invoke(index: Int): Any {
        return key(items[index])
    }

}
