package ru.syvano.app.ui.broadcast

// Content type provider: reads the item at the index, but every item has the same (null) type.
internal class BroadcastChatContentType(
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        // The lookup still throws for an out-of-range index, even though its result is discarded.
        items[index]
        return null
    }
}
