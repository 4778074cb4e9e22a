/*
 * Supplies the grid's content-type lookup, returning null for every index.
 */
package ru.syvano.app.ui.broadcast

internal class SpeakerGridContentType(private val items: List<Seat?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
