package ru.syvano.app.ui.chat

import ru.syvano.app.data.model.ChatMessage

/** Orders refreshed chat history by timestamp, oldest first. */
class RefreshHistoryTsComparator : Comparator<ChatMessage> {
    /**
     * Equal timestamps compare as zero, so a stable sort keeps their fetched order.
     */
    override fun compare(o1: ChatMessage, o2: ChatMessage): Int = compareValues(o1.ts, o2.ts)
}
