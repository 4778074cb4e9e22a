/*
 * Maps a list index to the key of the session at that index.
 */
package ru.syvano.app.ui.chat

import ru.syvano.app.data.model.ChatSession

class ForwardSheetItemKey(
    private val key: (ChatSession) -> Any,
    private val items: List<ChatSession>
) : (Int) -> Any {
    override fun invoke(i: Int) = key(items[i])
}
