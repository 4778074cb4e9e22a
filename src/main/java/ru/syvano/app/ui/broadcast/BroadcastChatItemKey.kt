package ru.syvano.app.ui.broadcast

// Item key provider: passes the index and the item at that index to the key function.
internal class BroadcastChatItemKey(
    private val key: (Int, Any?) -> Any,
    private val items: List<Any?>,
) : Function1<Int, Any> {
    /**
     * Index must be within items; an out-of-range index throws before the key function is called.
     */
    override fun invoke(index: Int): Any = key(index, items[index])
}
