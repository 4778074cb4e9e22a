/*
 * Maps a list index to the content type of the session at that index.
 */
package ru.syvano.app.ui.chat

import ru.syvano.app.data.model.ChatSession

class ForwardSheetContentType(
    private val contentType: (ChatSession) -> Any,
    private val items: List<ChatSession>
) : (Int) -> Any {
    override fun invoke(i: Int) = contentType(items[i])
}
